/*
 * Asks the server for version information and updates the owner canvas. An empty or failed reply
 * shows the "error" screen. Otherwise a non-empty version stores the link and the version, and the
 * "obnovlenie" screen is shown and repainted.
 */
import java.util.Hashtable;

public final class VersionChecker extends Thread {

    private final GameCanvas owner;

    public VersionChecker(final GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        final HttpPoster poster = new HttpPoster();
		String response = poster.post(owner.serverUrl + "/server.php",
            "act=version");
		if (response == null || response.equals("")) {
            owner.screen = "error";
            owner.setInfoText("Ошибка доступа к серверу.");
            owner.repaint();
            return;
        }
        final Hashtable settings = owner.parseSettings(response);
		if (settings.get("version").toString().length() > 0) {
            owner.setDownloadUrl(settings.get("link").toString());
            owner.setLatestVersion(settings.get("version").toString());
        }
        owner.screen = "obnovlenie";
        owner.repaint();
    }
}
