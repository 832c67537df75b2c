/*
 * Exports the example directory into target/example, first one chart in two formats and then every
 * chart of a page.
 */
package example;

import java.io.File;

import DrataLor.Exporter;

/** Exports example/ to target/example; argument: a Selenium server's URL, none for a local Firefox. */
public class ExportExample {
    public static void main(String[] args) throws Exception {
        String in = new File("example").getAbsolutePath(), out = new File("target/example").getAbsolutePath();
        new File(out).mkdirs();
        // With no argument the address passed is null.
        Exporter exporter = new Exporter(args.length > 0 ? args[0] : null, new File("node_modules/highcharts").getAbsolutePath(), out);
        for (String target : new String[] { "/chart.pdf", "/chart.png" }) {
            exporter.ExportSignleChart(in + "/template.html", in + "/options.json", in + "/localization.js", out + target);
        }
        exporter.ExportResponsiveCharts(in + "/page.html", out + "/page-{0}.svg", 800);
    }
}
