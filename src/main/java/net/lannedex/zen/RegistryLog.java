package net.lannedex.zen;

public class RegistryLog {
    int attributes;
    int daysPast;
    int minutes;
    // Encoding is like this:
    // bits 31-16 | bits 15-8 | bits 7-0
    // |days      | atrib     | min     |
    public RegistryLog(int min, int atrib, int days) {
        attributes = atrib;
        daysPast = days;
        minutes = min;
    }
}
