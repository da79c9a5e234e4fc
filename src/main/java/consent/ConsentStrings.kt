package consent

// Holds the consent strings
object ConsentStrings {
    /**
     * All three start as "-" and are process-wide mutable state until something assigns them.
     */
    var iabConsent = "-"
    var madvertiseConsent = "-"
    var consentDetail = "-"
}
