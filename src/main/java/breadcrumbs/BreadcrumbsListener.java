/*
 * Lets a BreadcrumbsEvent handler sign up to be given breadcrumbs.
 */
package breadcrumbs;

/**
 * A source of breadcrumbs that handlers register with.
 */
public interface BreadcrumbsListener {
    void register(BreadcrumbsEvent handler);
}
