package breadcrumbs;

import logging.Logger2;

public class BreadcrumbsRegistrationHandler implements BreadcrumbsListener  {
    /**
     * Registration failure is only logged; the event argument is not used.
     */
    @Override
    public void onRegistrationFailed(BreadcrumbsEvent crashlyticsEvent) {
        Logger2.getLogger().log("Could not register handler for breadcrumbs events.");
    }
}
