#!/usr/bin/env python3
"""Stand-in for the JaldaDor backend (the .../m2/api/*.php service), which cannot be had here.

A small working server for exactly the seven endpoints the app calls: auth.php, user_data.php,
logout.php, alert.php, check_alert_status.php, update_alert_location.php and
check_subscription_by_id.php. It answers from a JSON data file (accounts with passwords and
subscriptions, tokens, alerts) that it reads on every request and writes back when something
changes, so the service's side can be played by editing the file while it runs: move an alert's
"status" to "en_cours", then "terminé", or set a subscription's "expiration" in the past.

    python3 stubs/backend.py PORT [DATA_FILE]

Without DATA_FILE it works on a copy of backend-data.json in the temp folder (the path is printed).

It listens on 127.0.0.1:PORT; the app reaches it with -Djaldador.api.url=http://127.0.0.1:PORT/m2/api/
"""
import json
import secrets
import shutil
import sys
import tempfile
import threading
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

SEED_FILE = Path(__file__).with_name("backend-data.json")
DATA_FILE = Path(sys.argv[2]) if len(sys.argv) > 2 else Path(tempfile.gettempdir()) / "jaldador-backend-data.json"
LOCK = threading.Lock()

# What the service tells the user about each status (an alert may carry its own "status_info")
STATUS_INFO = {
    "lancé": ("Alerte lancée", "Votre alerte a été envoyée aux secours", "orange", "en_cours"),
    "en_cours": ("Secours en route", "Les secours ont été prévenus et sont en route", "blue", "terminé"),
    "terminé": ("Intervention terminée", "L'intervention des secours est terminée", "green", None),
}


def load():
    return json.loads(DATA_FILE.read_text(encoding="utf-8"))


def save(data):
    DATA_FILE.write_text(json.dumps(data, ensure_ascii=False, indent=2) + "\n", encoding="utf-8")


def account_for_token(data, body):
    identifiant = data["tokens"].get(str(body.get("token", "")))
    return next((a for a in data["accounts"] if a["identifiant"] == identifiant), None)


def subscription_state(account):
    sub = account.get("subscription") or {}
    expiration = sub.get("expiration")
    days = (date.fromisoformat(expiration) - date.today()).days if expiration else None
    valid = days is not None and days >= 0 and sub.get("statut") != "suspendu"
    return sub, valid, days


def user_json(account):
    keys = ("id", "identifiant", "nom", "prenom", "email", "type", "telephone", "entreprise")
    return {k: account.get(k) for k in keys}


def abonnement_json(account):
    sub, valid, _ = subscription_state(account)
    if not sub:
        return None
    return {"type": sub.get("type"), "valide": valid, "statut": sub.get("statut") if valid else "expiré",
            "expiration": sub.get("expiration")}


def alert_json(alert):
    label, description, color, next_status = STATUS_INFO.get(alert["status"], ("Alerte", "", "orange", None))
    info = alert.get("status_info") or {"label": label, "description": description, "color": color,
                                        "next_status": next_status}
    return {"id": alert["id"], "status": alert["status"], "date_creation": alert["date_creation"],
            "coordinates": {"latitude": alert["latitude"], "longitude": alert["longitude"]},
            "status_info": info}


def auth(data, body):
    account = next((a for a in data["accounts"] if a["identifiant"] == body.get("identifiant")), None)
    if account is None or account.get("password") != body.get("motdepasse"):
        return 401, {"success": False, "message": "Identifiant ou mot de passe incorrect"}
    token = secrets.token_hex(24)
    data["tokens"][token] = account["identifiant"]
    return 200, {"success": True, "data": {"token": token, "user": user_json(account),
                                           "abonnement": abonnement_json(account)}}


def user_data(data, body):
    account = account_for_token(data, body)
    if account is None:
        return 401, {"success": False, "message": "Token invalide"}
    return 200, {"success": True, "data": {"user": user_json(account), "abonnement": abonnement_json(account)}}


def logout(data, body):
    data["tokens"].pop(str(body.get("token", "")), None)
    return 200, {"error": False, "message": "Déconnexion réussie"}


def alert(data, body):
    account = account_for_token(data, body)
    if account is None:
        return 401, {"success": False, "message": "Token invalide"}
    _, valid, _ = subscription_state(account)
    if not valid:
        return 403, {"success": False, "message": "Votre abonnement n'est pas actif"}
    new = {"id": data["next_alert_id"], "identifiant": account["identifiant"], "status": "lancé",
           "date_creation": datetime.now().strftime("%Y-%m-%d %H:%M:%S"),
           "latitude": float(body.get("latitude") or 0.0), "longitude": float(body.get("longitude") or 0.0),
           "info": body.get("info", "")}
    data["next_alert_id"] += 1
    data["alerts"].append(new)
    return 200, {"success": True, "message": "Alerte envoyée",
                 "data": {"alert_id": new["id"], "status": new["status"],
                          "coordinates": {"latitude": new["latitude"], "longitude": new["longitude"]}}}


def check_alert_status(data, body):
    account = account_for_token(data, body)
    if account is None:
        return 401, {"success": False, "message": "Token invalide"}
    mine = [a for a in data["alerts"] if a["identifiant"] == account["identifiant"]]
    if not mine:
        return 200, {"success": True, "data": {"has_alert": False}}
    return 200, {"success": True, "data": {"has_alert": True, "alert": alert_json(mine[-1])}}


def update_alert_location(data, body):
    account = account_for_token(data, body)
    if account is None:
        return 401, {"success": False, "message": "Token invalide"}
    found = next((a for a in data["alerts"] if str(a["id"]) == str(body.get("alert_id"))
                  and a["identifiant"] == account["identifiant"]), None)
    if found is None:
        return 404, {"success": False, "message": "Alerte non trouvée"}
    found["latitude"], found["longitude"] = float(body["latitude"]), float(body["longitude"])
    return 200, {"success": True, "message": "Position mise à jour"}


def check_subscription_by_id(data, body):
    account = next((a for a in data["accounts"] if a["identifiant"] == body.get("identifiant")), None)
    if account is None:
        return 200, {"error": True, "message": "Utilisateur introuvable"}
    sub, valid, days = subscription_state(account)
    if not valid:
        category, message = "subscription_invalid", "Aucun abonnement actif. Abonnez-vous pour envoyer des alertes."
    elif days <= 7:
        category, message = "expiring_soon", f"Votre abonnement expire dans {days} jour(s)."
    else:
        category, message = "active", "Votre abonnement est actif."
    user = dict(user_json(account), status="actif")
    return 200, {"error": False, "data": {
        "user": user,
        "subscription": {"type": sub.get("type", ""), "status": sub.get("statut", "") if valid else "expiré",
                         "valid": valid, "expiration_date": sub.get("expiration"),
                         "days_remaining": max(days, 0) if days is not None else None,
                         "coverage": sub.get("coverage", ""), "coverage_description": sub.get("coverage_description", ""),
                         "details": None},
        "permissions": {"can_send_alerts": valid, "can_access_services": valid,
                        "alert_restriction": None if valid else "Abonnement expiré ou absent"},
        "status_category": category, "user_message": message}}


ENDPOINTS = {f.__name__ + ".php": f for f in (auth, user_data, logout, alert, check_alert_status,
                                               update_alert_location, check_subscription_by_id)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        endpoint = ENDPOINTS.get(self.path.rsplit("/", 1)[-1])
        if endpoint is None:
            return self.reply(404, {"success": False, "message": "Service non trouvé"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"success": False, "message": "JSON invalide"})
        with LOCK:
            data = load()
            before = json.dumps(data, sort_keys=True)
            code, answer = endpoint(data, body)
            if json.dumps(data, sort_keys=True) != before:
                save(data)
        self.reply(code, answer)

    def reply(self, code, answer):
        payload = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    if not DATA_FILE.exists():
        shutil.copyfile(SEED_FILE, DATA_FILE)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"stub backend on http://127.0.0.1:{sys.argv[1]}/m2/api/ ({DATA_FILE})", flush=True)
    server.serve_forever()
