package it.gartazo.printagent;

public final class R {
    private R() {
    }
}
