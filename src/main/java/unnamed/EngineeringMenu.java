/*
 * An implicit LCDUI list of twenty-one labelled server URLs, where the row at index i stands for
 * serverUrls[i]; because the array is public and static, a caller can map the selected index
 * straight to its URL.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

public final class EngineeringMenu extends List
{
    /**
     * Index-aligned with labels: the index from getSelectedIndex() on this list picks the URL to
     * load, so row 7, labelled "Redirect", maps to the eighth URL.
     */
    public static final String[] serverUrls;
    /** The list's rows, one for each of serverUrls. */
    private static final String[] labels;
    /**
     * Runs once, at class initialisation, so labels is filled before any constructor hands it to
     * List.
     */
    static
    {
        serverUrls = new String[] {
                "http://test.example/users/devuser/il2/teaser_alwaystrue_deletetrue.xml",
                "http://test.example/users/devuser/il2/teaser_alwaysfalse_deletefalse.xml",
                "http://test.example/users/devuser/il2/teaser_alwaystrue_deletefalse.xml",
                "http://test.example/users/devuser/il2/teaser_alwaystrue_deletefalse_sub.xml",
                "http://test.example/users/devuser/il2/teaser_alwaysfalse_deletetrue.xml",
                "http://test.example/users/devuser/il2/disable.xml", 
                "http://test.example/users/devuser/il2/appupgrade.xml",
                "http://devhost.example/devuser/vnd/il/vendor/heartbeat/301.php",
                "http://test.example/users/devuser/il2/it/IT_long.xml",
                "http://test.example/users/devuser/il2/dk/DK.xml",
                "http://test.example/users/devuser/il2/IT_whitelist.xml",
                "http://test.example/users/devuser/il2/IT_nowhitelist.xml",
                "http://devhost.example/devuser/vnd/il/vendor/heartbeat/500.php",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_1a.xml",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_1b.xml",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_1bb.xml",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_1c.xml",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_1d.xml",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_2a.xml",
                "http://devhost.example/devuser/vnd/il/test/example_teaser_shortcut_2b.xml",
                "http://test.example/users/devuser/il2/sample.xml",
        };
        // Labels match serverUrls by index, so both arrays must keep the same length and order.
        labels = new String[] {"T1 true/true", "T1 false/false", "T1 true/false", "T1 true/false (sub)", "T1 false/true",
                "Disable", "Appupgrade TEST", "Redirect", "IT", "DK", "IT whitelist", "IT NOT whitelist",
                "Try Server Error", "Teaser ID 1 (a)", "Teaser ID 1 (always)", "Teaser ID 1 (replace)",
                "Teaser ID 1 (c installed)", "Teaser ID 1 (d was installed)", "Teaser ID 2 (a)", "Teaser ID 2 (b)",
                "Upgrade"};
    }

    /**
     * An implicit list of the labels; the command handling comes from the caller.
     */
    public EngineeringMenu()
    {
        // IMPLICIT makes selecting a row fire the list's select command at once, and the null
        // image array gives text-only rows.
        super("Engineering Menu", Choice.IMPLICIT, labels, null);
    }
}
