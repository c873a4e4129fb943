/*
 * Immutable character summary. guildName and server are turned from null into an empty string,
 * while characterName, accountCode and job are stored as given and may be null.
 */
package app.binary;

public final class CharacterInfo {
    public final String characterName;
    public final String accountCode;
    public final String guildName;
    public final String job;
    public final String server;

    public CharacterInfo(String characterName, String accountCode, String guildName, String job, String server) {
        this.characterName = characterName;
        this.accountCode = accountCode;
        this.guildName = guildName == null ? "" : guildName;
        this.job = job;
        this.server = server == null ? "" : server;
    }
}
