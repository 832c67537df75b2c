/*
 * Exercises Exporter end to end with JUnit 4. One test exports a single chart through a local
 * browser, one through an in-process Selenium server on a free port, and one checks that readFile
 * drops a byte order mark. Every test writes into the TemporaryFolder rule's directory.
 */
package DrataLor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.io.FileUtils.readFileToString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.grid.internal.utils.configuration.StandaloneConfiguration;
import org.openqa.selenium.net.PortProber;
import org.openqa.selenium.remote.server.SeleniumServer;

public class ExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These paths are resolved against the working directory, so the tests must run where
     * node_modules/highcharts and example exist.
     */
    private final String highcharts = new File("node_modules/highcharts").getAbsolutePath(), example = new File("example").getAbsolutePath();

    @Test
    public void exportsOneChartThroughLocalFirefox() throws Exception {
        File dir = folder.getRoot();
        Exporter exporter = new Exporter("  ", highcharts, dir.getPath());
        // Only the extension differs between the two calls, and the assertions below expect markup
        // in the .pdf target and PNG data in the .png one.
        for (String target : new String[] { "/chart.pdf", "/chart.png" }) {
            exporter.ExportSignleChart(example + "/template.html", example + "/options.json", example + "/localization.js", dir + target);
        }
        String svg = readFileToString(new File(dir, "chart.pdf"), UTF_8);
        assertTrue(svg.startsWith("<div") && svg.contains("highcharts-container") && svg.contains("<svg"));
        assertTrue(svg.contains("Quarterly results") && svg.contains(">Sales<") && svg.contains(">R&amp;D<"));
        assertTrue(svg.contains("Exported by DrataLor"));
        assertTrue(readFileToString(new File(dir, "chart.png"), ISO_8859_1).startsWith("\u0089PNG"));
    }

    @Test
    public void exportsEachPageChartThroughSeleniumServer() throws Exception {
        StandaloneConfiguration configuration = new StandaloneConfiguration();
        configuration.port = PortProber.findFreePort();
        SeleniumServer server = new SeleniumServer(configuration);
        server.boot();
        try {
            String url = "http://localhost:" + configuration.port + "/wd/hub";
            Exporter exporter = new Exporter(url, highcharts, null);
            exporter.ExportSignleChart(example + "/template.html", example + "/options.json", example + "/localization.js", folder.getRoot() + "/chart.png");
            // {0} is filled in once per chart of the page, and the files read below expect the
            // names sales, costs and empty.
            exporter.ExportResponsiveCharts(example + "/page.html", folder.getRoot() + "/{0}.svg", 800);
            // This runs while the server is still up, and no "id" in its session list means no
            // session the exporter opened is left open.
            assertFalse(IOUtils.toString(new URL(url + "/sessions"), UTF_8).contains("\"id\""));
        } finally {
            server.stop();
        }
        String sales = readFileToString(new File(folder.getRoot(), "sales.svg"), UTF_8);
        String costs = readFileToString(new File(folder.getRoot(), "costs.svg"), UTF_8);
        assertTrue(sales.contains("<svg") && sales.contains("Sales by region") && !sales.contains("Costs by month"));
        assertTrue(costs.contains("<svg") && costs.contains("Costs by month") && !costs.contains("Sales by region"));
        assertEquals("", readFileToString(new File(folder.getRoot(), "empty.svg"), UTF_8));
    }

    @Test
    public void readFileRemovesByteOrderMark() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "\uFEFFabc\uFF41".getBytes(UTF_8));
        assertEquals("abc\uFF41", Exporter.readFile(file.getPath(), UTF_8));
        // The UTF-8 bytes are EF BB BF 61 62 63 EF BD 81. Under ISO-8859-1 the leading EF BB BF is
        // still removed, while EF BD 81 stays as three chars.
        assertEquals("abc\u00EF\u00BD\u0081", Exporter.readFile(file.getPath(), ISO_8859_1));
    }
}
