package ixrobex.xnoux;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
