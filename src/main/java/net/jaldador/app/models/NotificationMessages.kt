/*
 * Supplies French notification texts and the scheduling helpers around them, all as stateless
 * members of one object. Expiry and loyalty texts carry tokens such as {{TYPE_ACTUEL}},
 * {{TYPE_SUPÉRIEUR}}, {{DATE_FIN}} and {{NOMBRE_ALERTES}}. A caller first picks a text, either a
 * constant or the result of expiring7DaysMessage, then passes it through replacePlaceholders with
 * the subscriber's tier and, where needed, a date or a count. SubscriptionTier and its
 * upgradeTarget chain decide both which seven-day text is chosen and how the upgrade token is
 * filled or cut out. Safety tips are picked by index from a fixed list that wraps by its size, and
 * the time-window helpers read the device clock in its default time zone.
 */
package net.jaldador.app.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Messages de notifications JaldaDor
 * 
 * IMPORTANT: Ces messages sont 100% temporels et ne font références à AUCUN événement spécifique.
 * 
 * Fréquence:
 * - Rappels de sécurité quotidiens: minimum 24h entre notifications
 * 
 * Heures d'envoi (rappels de sécurité):
 * - Plage autorisée: 10h00 - 20h00
 */
object NotificationMessages {

    // ========================================================================
    // CONFIGURATION FRÉQUENCE D'ENVOI
    // ========================================================================

    /**
     * Limitation de fréquence pour les notifications
     */
    object Frequency {
        /** Intervalle minimum entre deux rappels de sécurité quotidiens (en heures) */
        const val minimumIntervalHours = 24

        /** Intervalle pour les rappels de sécurité quotidiens (en heures) */
        const val dailySafetyTipIntervalHours = 24
    }

    // ========================================================================
    // CRÉNEAUX HORAIRES AUTORISÉS POUR LES NOTIFICATIONS
    // ========================================================================

    /**
     * Créneaux horaires autorisés pour l'envoi des notifications quotidiennes.
     * Uniquement entre 10h00 et 20h00.
     */
    object TimeSlots {
        /** Heure de début de la plage autorisée (10h du matin) */
        const val dailyReminderStart = 10
        
        /** Heure de fin de la plage autorisée (20h le soir) */
        const val dailyReminderEnd = 20
    }
    
    /**
     * Vérifie si l'heure actuelle est dans la plage autorisée (10h-20h)
     */
    fun isInDailyReminderTimeSlot(): Boolean {
        // Calendar.getInstance() uses the default time zone, so the hour read here is the device's
        // local hour.
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        // until excludes the end, so the window runs from 10:00 to 19:59. At 19:59 the hour is 19
        // and this returns true; at 20:00 the hour is 20 and it returns false.
        return currentHour in TimeSlots.dailyReminderStart until TimeSlots.dailyReminderEnd
    }
    
    /**
     * Génère une heure aléatoire dans la plage 10h-20h pour planifier une notification
     */
    fun randomDailyReminderTime(): java.util.Date {
        val calendar = Calendar.getInstance()
        // The upper bound of nextInt is exclusive, so the hour is 10 to 19. With minutes 0 to 59,
        // the latest possible time is 19:59, which matches the window tested by
        // isInDailyReminderTimeSlot.
        val randomHour = Random.nextInt(TimeSlots.dailyReminderStart, TimeSlots.dailyReminderEnd)
        val randomMinute = Random.nextInt(0, 60)
        calendar.set(Calendar.HOUR_OF_DAY, randomHour)
        calendar.set(Calendar.MINUTE, randomMinute)
        calendar.set(Calendar.SECOND, 0)
        // Only hour, minute and second are set, so the date stays today's and the returned time
        // can already be earlier than now.
        return calendar.time
    }

    // ========================================================================
    // TYPES D'ABONNEMENT
    // ========================================================================

    enum class SubscriptionTier(val displayName: String) {
        /**
         * displayName is the text that replacePlaceholders writes in place of {{TYPE_ACTUEL}} and
         * {{TYPE_SUPÉRIEUR}}.
         */
        STANDARD("Standard"),
        PREMIUM("Premium"),
        CORPORATE("Corporate"),
        VOYAGEUR("Voyageur");

        // Type supérieur
        val upgradeTarget: SubscriptionTier?
            get() = when (this) {
                // Upgrades form a chain from STANDARD to PREMIUM to CORPORATE, with VOYAGEUR
                // joining it at PREMIUM. CORPORATE is the only tier with no target, and that null
                // selects the fallback paths in expiring7DaysMessage and replacePlaceholders.
                STANDARD -> PREMIUM
                PREMIUM -> CORPORATE
                CORPORATE -> null
                VOYAGEUR -> PREMIUM
            }

        companion object {
            /**
             * Matching ignores case, so "Premium" or "PREMIUM" both give PREMIUM. A null or an
             * unrecognised name falls back to STANDARD instead of failing.
             */
            fun fromString(tierString: String?): SubscriptionTier {
                return when (tierString?.lowercase()) {
                    "standard" -> STANDARD
                    "premium" -> PREMIUM
                    "corporate" -> CORPORATE
                    "voyageur" -> VOYAGEUR
                    else -> STANDARD
                }
            }
        }
    }

    // ========================================================================
    // MESSAGES - RAPPELS D'EXPIRATION
    // ========================================================================

    /**
     * Retourne le message d'expiration à 7 jours selon le type actuel
     */
    fun expiring7DaysMessage(currentTier: SubscriptionTier): String {
        // Only CORPORATE reaches this early return, because it alone has no upgradeTarget. Its
        // text offers renewal only and carries no {{TYPE_SUPÉRIEUR}} token.
        val supérieur = currentTier.upgradeTarget ?: return "⏰ Votre abonnement {{TYPE_ACTUEL}} expire dans 7 jours. " +
                "Renouvelez-le pour continuer à bénéficier de votre protection premium."

        // Each branch returns a template whose tokens are still unresolved. The caller must run it
        // through replacePlaceholders with the same tier to get readable text.
        return when (currentTier) {
            SubscriptionTier.STANDARD -> 
                "⏳ Votre abonnement {{TYPE_ACTUEL}} expire dans 7 jours. " +
                "Passez à {{TYPE_SUPÉRIEUR}} pour une assistance plus rapide et une couverture étendue. " +
                "La sécurité ne s'arrête jamais."
            // PREMIUM upgrades to CORPORATE, so after replacement this reads "Profitez de
            // Corporate pour protéger toute votre équipe…".
            SubscriptionTier.PREMIUM -> 
                "⏳ Votre abonnement {{TYPE_ACTUEL}} expire dans 7 jours. " +
                "Profitez de {{TYPE_SUPÉRIEUR}} pour protéger toute votre équipe avec un suivi prioritaire 24h/24."
            // VOYAGEUR upgrades to PREMIUM, so after replacement this reads "Passez à Premium pour
            // rester protégé partout…".
            SubscriptionTier.VOYAGEUR -> 
                "⏳ Votre offre {{TYPE_ACTUEL}} se termine dans 7 jours. " +
                "Passez à {{TYPE_SUPÉRIEUR}} pour rester protégé partout, même de retour à la maison."
            else -> 
                "⏳ Votre abonnement {{TYPE_ACTUEL}} expire dans 7 jours. " +
                "Passez à {{TYPE_SUPÉRIEUR}} pour plus de sérénité et une assistance prioritaire."
        }
    }

    /**
     * Demain (24h) - Message de relance urgent
     */
    const val expiring1Day = "🚨 Dernier jour ! Votre abonnement {{TYPE_ACTUEL}} expire demain ({{DATE_FIN}}). " +
        "Renouvelez maintenant et passez à {{TYPE_SUPÉRIEUR}}. Chaque seconde compte."

    /**
     * J-3 (3 jours avant expiration)
     */
    const val expiring3Days = "⚠️ Plus que 3 jours avant la fin de votre abonnement {{TYPE_ACTUEL}} " +
        "(le {{DATE_FIN}}). Passez à {{TYPE_SUPÉRIEUR}} pour ne pas perdre votre protection."

    /**
     * Le jour de l'expiration - Message de perte de service
     */
    const val expired = "🟥 Votre abonnement expire aujourd'hui. " +
        "Réabonnez-vous maintenant et passez à {{TYPE_SUPÉRIEUR}} pour rester protégé sans interruption."

    // ========================================================================
    // MESSAGES - FIDÉLISATION
    // ========================================================================

    /**
     * Message de fidélisation
     */
    const val loyaltyMessage = "💪 Vous faites partie de ceux qui prennent leur sécurité au sérieux. " +
        "Continuez votre abonnement et bénéficiez d'un service toujours plus rapide, plus humain, " +
        "plus proche de vous. 🔥 Ensemble, faisons d'JaldaDor le réflexe sécurité de toute la Côte d'Ivoire."

    /**
     * Rapport mensuel (avec nombre d'alertes variable)
     */
    const val monthlyReport = "📅 Ce mois-ci, vous avez **lancé {{NOMBRE_ALERTES}} alertes** via JaldaDor. " +
        "Merci de votre confiance 💙. 🔹 Rappelez-vous : chaque seconde compte, et nous sommes toujours là pour vous."

    /**
     * Rappel trimestriel - Rappel de mise à jour du profil
     */
    const val quarterlyReminder = "🧾 Pensez à vérifier vos informations personnelles et vos contacts d'urgence. " +
        "En cas de problème, chaque détail compte. 🔍 *Un profil bien rempli = une assistance plus rapide.*"

    // ========================================================================
    // MESSAGES - RAPPELS DE SÉCURITÉ QUOTIDIENS (PUSH) - TEMPORELS
    // ========================================================================

    /**
     * 30 conseils de sécurité temporels (évergreen, sans référence à l'actualité)
     */
    val dailySafetyTips = listOf(
        "Ayez toujours votre téléphone chargé. En cas d'urgence, chaque seconde compte.",
        "Enregistrez vos contacts d'urgence dans JaldaDor. Une alerte rapide peut sauver une vie.",
        "Informez toujours quelqu'un de votre destination avant de partir.",
        "Évitez les ruelles sombres et isolées, surtout la nuit.",
        "Ne vous séparez jamais de vos proches dans un lieu inconnu.",
        "Gardez vos portières verrouillées même en roulant.",
        "Activez la géolocalisation pour permettre une assistance rapide.",
        "En cas de danger, courez vers un endroit fréquenté et appelez à l'aide.",
        "Vérifiez toujours que vos portes et fenêtres sont bien fermées.",
        "Gardez vos objets de valeur hors de vue au travail.",
        "Prévenez un proche de votre heure de retour prévue lors d'une sortie nocturne.",
        "Privilégiez les taxis officiels et vérifiez l'identité du chauffeur.",
        "Mémorisez les contacts de la police, pompiers et ambulances.",
        "Portez votre sac à main devant vous dans les lieux bondés.",
        "Restez vigilant et évitez d'utiliser votre téléphone en marchant seul.",
        "Demandez à quelqu'un de vous attendre près de la porte lors d'une rentrée tardive.",
        "Ne révélez jamais votre code PIN à personne.",
        "En cas de danger, criez et attirez l'attention.",
        "Familiarisez-vous avec le bouton d'alerte rapide d'JaldaDor.",
        "Repérez les issues de secours dans chaque lieu que vous visitez.",
        "Ne partagez pas votre position en temps réel publiquement sur les réseaux sociaux.",
        "Emportez une lampe torche ou utilisez celle de votre téléphone la nuit.",
        "Partagez votre localisation avec un proche de confiance chez un ami.",
        "Écoutez votre instinct. Si quelque chose vous semble louche, agissez.",
        "Vérifiez régulièrement que votre abonnement JaldaDor est actif.",
        "Ne résistez pas lors d'une agression. Votre vie vaut plus que vos biens.",
        "Connaissez toujours le chemin le plus rapide vers la sortie.",
        "Mémorisez l'emplacement du commissariat le plus proche de chez vous.",
        "Activez le mode économie d'énergie pour rester joignable en cas de batterie faible.",
        "Votre sécurité est notre priorité. Nous sommes là 24h/24."
    )

    // ========================================================================
    // MESSAGE D'APPEL À L'ACTION
    // ========================================================================

    const val appUpdate = "🚀 Nouvelle mise à jour disponible ! Découvrez nos nouvelles fonctions : " +
        "mode **Assistance Voyageur**, alertes plus rapides et interface améliorée. " +
        "📲 Téléchargez la mise à jour pour rester au top de la sécurité."

    // ========================================================================
    // MESSAGES - CONFIRMATION
    // ========================================================================

    const val welcome = "🎉 Bienvenue sur JaldaDor ! Votre sécurité est notre priorité."
    /**
     * Like welcome, this text has no tokens and can be shown without going through
     * replacePlaceholders.
     */
    const val renewed = "✅ Merci ! Votre abonnement JaldaDor a été renouvelé avec succès."

    // ========================================================================
    // HELPERS
    // ========================================================================

    /**
     * Remplace les placeholders dans un message
     */
    fun replacePlaceholders(
        message: String,
        currentTier: SubscriptionTier,
        expirationDate: Date? = null,
        alertCount: Int? = null
    ): String {
        // Tokens are replaced with plain String.replace, so every occurrence of a token is
        // substituted. A token whose argument is not given, such as a missing date or count, stays
        // in the text unchanged.
        var result = message

        // Placeholder type actuel
        result = result.replace("{{TYPE_ACTUEL}}", currentTier.displayName)

        // Placeholder type supérieur
        val upgradeTarget = currentTier.upgradeTarget
        // For a tier with a target, for example STANDARD, every "{{TYPE_SUPÉRIEUR}}" in the
        // message becomes "Premium".
        if (upgradeTarget != null) {
            result = result.replace("{{TYPE_SUPÉRIEUR}}", upgradeTarget.displayName)
        } else {
            // For CORPORATE the upgrade sentence is cut out instead. Each pattern here is the
            // exact upgrade sentence of one template as its string concatenation produces it,
            // including the leading ". ". For example, expiring3Days ends at "(le {{DATE_FIN}})"
            // once its sentence is removed.
            result = result.replace(". Passez à {{TYPE_SUPÉRIEUR}} pour une assistance plus rapide et une couverture étendue. La sécurité ne s'arrête jamais.", "")
            result = result.replace(". Profitez de {{TYPE_SUPÉRIEUR}} pour protéger toute votre équipe avec un suivi prioritaire 24h/24.", "")
            result = result.replace(". Passez à {{TYPE_SUPÉRIEUR}} pour rester protégé partout, même de retour à la maison.", "")
            result = result.replace(". Passez à {{TYPE_SUPÉRIEUR}} pour plus de sérénité et une assistance prioritaire.", "")
            result = result.replace(". Passez à {{TYPE_SUPÉRIEUR}} pour ne pas perdre votre protection.", "")
            // In expiring1Day the clause sits in the middle of a sentence, so ". Chaque seconde
            // compte" is put back, giving "Renouvelez maintenant. Chaque seconde compte."
            result = result.replace(" et passez à {{TYPE_SUPÉRIEUR}}. Chaque seconde compte", ". Chaque seconde compte")
            // In expired the clause is dropped whole, which leaves "Réabonnez-vous maintenant."
            result = result.replace(" et passez à {{TYPE_SUPÉRIEUR}} pour rester protégé sans interruption", "")
            // The full sentences must be removed before this line runs. The broader patterns from
            // here on only catch a token left in some other wording: a capitalised "Passez à" call
            // becomes a renewal call, and any other occurrence is deleted. Running this line
            // earlier would rewrite the full sentences instead of removing them.
            result = result.replace("Passez à {{TYPE_SUPÉRIEUR}}", "Renouvelez votre abonnement")
            result = result.replace(" et passez à {{TYPE_SUPÉRIEUR}}", "")
            // This is the last catch-all, so no raw {{TYPE_SUPÉRIEUR}} token is left in the text
            // in the CORPORATE case.
            result = result.replace("{{TYPE_SUPÉRIEUR}}", "")
        }

        // Placeholder date
        if (expirationDate != null) {
            // The pattern gives a two-digit day, a two-digit month and a four-digit year,
            // separated by slashes.
            val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            result = result.replace("{{DATE_FIN}}", formatter.format(expirationDate))
        }

        // Placeholder nombre d'alertes
        if (alertCount != null) {
            // The count is written with plain toString and no digit grouping, so 1200 becomes
            // "1200".
            result = result.replace("{{NOMBRE_ALERTES}}", alertCount.toString())
        }

        return result
    }

    /**
     * Retourne le conseil de sécurité correspondant à l'index donné
     */
    fun getDailySafetyTip(forDay: Int): String {
        // Index cyclique sur la liste des conseils
        val index = forDay % dailySafetyTips.size
        // forDay is expected to be zero or more. With the 30 tips, forDay 31 gives index 1, while
        // a negative forDay gives a negative remainder, which is not a valid index.
        // getNextDailySafetyTip stores the next index already wrapped, so the values it passes
        // stay in range.
        return dailySafetyTips[index]
    }
}
