package ru.velsaria.connect;

/** The page's surface colour as an opaque ARGB value. */
final class OpaqueSurfaceColor {
    private OpaqueSurfaceColor() {}

    /** "#rrggbb" gives 0xFFrrggbb; anything else, null included, gives null. */
    static Integer parse(String value) {
        if (value == null || !value.matches("#[0-9a-fA-F]{6}")) return null;
        return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
    }
}
