// Part of the game server stand-in (see GameServer): purchase registration. It checks no store; it records the sku
// on the account that sends it, and a purchase token counts for one account only.
package fm.wars.gomoku.stub;

import java.util.HashMap;
import java.util.Map;

class Purchases {
    static void register(GameServer server) {
        Map<String, GameServer.User> owners = new HashMap<>();
        server.route("/api/purchase/register", req -> {
            GameServer.User user = server.auth(req);
            String sku = GameServer.str(req, "sku"), purchaseToken = GameServer.str(req, "purchaseToken");
            if (sku == null || purchaseToken == null || owners.getOrDefault(purchaseToken, user) != user)
                throw new GameServer.ApiError("purchase");
            owners.put(purchaseToken, user);
            user.purchases.add(sku);
            return null;
        });
    }
}
