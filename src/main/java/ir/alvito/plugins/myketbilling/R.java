package ir.alvito.plugins.myketbilling;

/**
 * Minimal R class for plugin resources.
 */
public final class R {
    private R() {}
}
