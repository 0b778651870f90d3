/*
 * Enumerates a default backup type and two numbered backup types.
 */
package at.drasaro.pwsafe.util;

public final class BackupTypes {

    public enum BackupType {
        DEFAULT,
        BACKUP01,
        BACKUP02, }
}
