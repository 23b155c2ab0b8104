/*
 * Event names sent to Firebase by AnalyticsLogger through each constant's name().
 */
package app.analytics;

public enum EventType {
    X_GALVOZA_THING_ONBOARDING_EVENT,
    X_GALVOZA_THING_CONFIGURATION_EVENT,
    X_GALVOZA_CAMPAIGN_CTA_EVENT
}
