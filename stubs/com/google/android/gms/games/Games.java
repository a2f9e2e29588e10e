// Stand-in for Google Play Games' com.google.android.gms.games.Games (the services app and the
// games server are absent): the API and scope GameServiceManager builds its client with, and
// achievements kept in this process.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {}

    public static final class Achievements {
        /** Action of the Intent getAchievementsIntent gives. */
        public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.stub.SHOW_ACHIEVEMENTS";

        private static final Set<String> unlocked = new HashSet<String>();
        private static final Map<String, Integer> steps = new HashMap<String, Integer>();

        private Achievements() {}

        private static void checkConnected(GoogleApiClient client) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected to Games.API");
            }
        }

        public static void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            synchronized (Achievements.class) {
                unlocked.add(id);
            }
        }

        /** Adds numSteps to the steps recorded for id. */
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
            synchronized (Achievements.class) {
                Integer now = steps.get(id);
                steps.put(id, (now == null ? 0 : now) + numSteps);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }

        /** For tests: whether unlock was called for id. */
        public static synchronized boolean isUnlocked(String id) {
            return unlocked.contains(id);
        }

        /** For tests: the steps given to increment for id, 0 if none. */
        public static synchronized int getSteps(String id) {
            Integer now = steps.get(id);
            return now == null ? 0 : now;
        }

        /** For tests: forget all achievements. */
        public static synchronized void reset() {
            unlocked.clear();
            steps.clear();
        }
    }
}
