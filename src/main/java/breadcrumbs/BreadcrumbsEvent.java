/*
 * Callback that takes one breadcrumb string at a time.
 */
package breadcrumbs;

/**
 * Receives breadcrumbs.
 */
public interface BreadcrumbsEvent {
    void handleBreadcrumb(String breadcrumb);
}
