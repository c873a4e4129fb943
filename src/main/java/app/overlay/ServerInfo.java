/*
 * Immutable identity record holding a start and end time, a server id, a player id and a name,
 * fixed at construction.
 */
package app.overlay;

public final class ServerInfo {
    public final long startMs;
    public final long endMs;
    public final long serverId;
    public final long playerId;
    public final String name;

    public ServerInfo(long startMs,
            long endMs,
            long serverId,
            long playerId,
            String name,
            int hp,
            int maxHp,
            int power,
            int level,
            int combat,
            int agility,
            int intelligence,
            int willpower,
            int vitality) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.serverId = serverId;
        this.playerId = playerId;
        // The name is stored as given and may be null, unlike the null-to-empty handling in
        // CombatSample and KeyValuePair.
        this.name = name;
    }
}
