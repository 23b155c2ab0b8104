/*
 * Answers each breadcrumbs event by only logging that no handler could be registered; the event
 * itself is never used.
 */
package breadcrumbs;

import logging.Logger;

public class BreadcrumbsRegistrationHandler implements BreadcrumbsListener  {
    @Override
    public void register(BreadcrumbsEvent crashlyticsEvent) {
        Logger.log("Could not register handler for breadcrumbs events.");
    }
}
