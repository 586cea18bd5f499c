package app.activity;

/**
 * Placeholder abstract class.
 */
public abstract class AbstractPlaceholderOne {}
