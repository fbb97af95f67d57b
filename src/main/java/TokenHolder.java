/**
 * Holds the leaderboard session token that the more-games address carries.
 */
public interface TokenHolder {
    /**
     * May be null; the more-games address then carries the text null.
     */
    String getToken();
}
