/*
 * Drives a Firefox browser through Selenium, either on the remote server at seleniumUrl or
 * locally, to render chart pages and save their output to files. ExportSignleChart fills
 * placeholders in an HTML template, writes the result beside the options file, loads it, polls for
 * a Highcharts container and saves either that container's markup or a screenshot.
 * ExportResponsiveCharts loads an existing page at a chosen width, polls a ready marker, then
 * writes each chart's container markup to a file named from a template. Both quit the driver in a
 * finally block, and both use the static helpers to read and write text files.
 */
package DrataLor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class Exporter {
    /**
     * When null or blank, both export methods use a local FirefoxDriver with default timeouts and
     * window size instead of a remote session.
     */
    public String seleniumUrl;
    /**
     * Substituted verbatim for every {rdTemplatePath} placeholder in the single-chart template.
     */
    public String rdTemplatePath;
    public String rdDownloadPath;

    /**
     * Constructor for Exporter.
     * @param seleniumUrl URL for selenium server
     * @param rdTemplatePath Path to template resources
     */
    public Exporter(String seleniumUrl, String rdTemplatePath, String rdDownloadPath) {
        this.seleniumUrl = seleniumUrl;
        this.rdTemplatePath = rdTemplatePath;
        this.rdDownloadPath = rdDownloadPath;
    }

    /**
     * Renders a single chart in a browser and saves it as SVG (for .pdf targets) or as a screenshot.
     */
    public boolean ExportSignleChart(String htmlTemplateFileName, String chartOptionsFileName, String localizationFileName, String targetFileName) throws MalformedURLException, IOException {
        WebDriver driver;
        if (!Exporter.isNullOrBlank(seleniumUrl) ) {
            DesiredCapabilities capability = DesiredCapabilities.firefox();
            driver = new RemoteWebDriver(new URL(seleniumUrl), capability);
            driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
            driver.manage().timeouts().pageLoadTimeout(30, TimeUnit.SECONDS);
            // The fixed 1920x1080 window gives the chart the same viewport on every remote run,
            // which also sets the size of the screenshot.
            driver.manage().window().setSize(new Dimension(1920, 1080));

        } else {
            driver = new FirefoxDriver();
        }

        try {
            String templateFile = readFile(htmlTemplateFileName, Charset.defaultCharset());
            // The options are escaped with XML 1.1 entity rules before substitution, so characters
            // such as < and & in the options become entities in the template.
            String chartOptions = StringEscapeUtils.escapeXml11( readFile(chartOptionsFileName, Charset.defaultCharset()) );
            templateFile = templateFile.replace("{localizationFileName}", "file:///" + localizationFileName);
            templateFile = templateFile.replace("{chartOptions}", chartOptions);
            templateFile = templateFile.replace("{rdTemplatePath}", rdTemplatePath);

            // The wrapped page sits next to the options file, so opts.json produces
            // opts.json_wrapped.html, which is overwritten on each call.
            String savedFileName = chartOptionsFileName+"_wrapped.html";
            saveFile(savedFileName, templateFile);

            driver.get("file:///" + savedFileName);

            // The loop polls at most 21 times: one check at each waitCount from 0 to 20, with 500
            // ms sleeps between checks after an initial 1 s sleep. That gives about 11 s of
            // sleeping, plus any implicit wait spent inside findElements.
            int waitCount = 0;
            boolean isReady = false;
            try {
                Thread.sleep(1000);
                while (isReady == false) {
                    List<WebElement> found = driver.findElements(By.cssSelector(".highcharts-container"));
                    WebElement svgElement = found.isEmpty() ? null : found.get(0);
                    if (svgElement != null) {
                        isReady = true;
                        break;
                    }
                    else if (waitCount >= 20 || isReady == true)
                        break;
                
                    waitCount++;
                    Thread.sleep(500);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Exporter.class.getName()).log(Level.SEVERE, null, ex);
            }

            // This lookup runs whether or not polling succeeded, so a missing container makes
            // Selenium throw here, and the driver is still quit by the finally block.
            WebElement svgElement = driver.findElement(By.cssSelector(".highcharts-container"));
            // The extension check ignores case. A .pdf target receives the container's outerHTML
            // markup as text, and every other target receives a copy of the browser's screenshot
            // file.
            if (targetFileName.toLowerCase().endsWith(".pdf")) {
                String svg = svgElement.getAttribute("outerHTML");
                saveFile(targetFileName, svg);
            } else {
                File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
                FileUtils.copyFile(screenshot, new File(targetFileName));
            }
        } finally {
            // Quitting here closes the browser session even when reading, saving or element lookup
            // throws.
            driver.quit();
        }
        return false;
    }

    /**
     * Opens a page in a browser and saves the SVG of every chart on it to a file named from the template.
     */
    public boolean ExportResponsiveCharts(String sourceFileName, String outputFileNameTemplate, int pageWidth) throws MalformedURLException, FileNotFoundException {
        WebDriver driver;
        if (!Exporter.isNullOrBlank(seleniumUrl) ) {
            DesiredCapabilities capability = DesiredCapabilities.firefox();
            driver = new RemoteWebDriver(new URL(seleniumUrl), capability);
            driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
            driver.manage().timeouts().pageLoadTimeout(30, TimeUnit.SECONDS);
            // Only the width follows pageWidth, so responsive layouts render for the target width
            // while the height stays 1080.
            driver.manage().window().setSize(new Dimension(pageWidth, 1080));

        } else {
            driver = new FirefoxDriver();
        }

        try {
            driver.get("file:///" + sourceFileName);

            // The page signals readiness by setting data-ready="true" on #rdReadyForExport.
            // Polling uses the same limit of 21 checks, 500 ms apart.
            int waitCount = 0;
            boolean isReady = false;
            try {
                Thread.sleep(500);
                while (isReady == false) {
                    WebElement readyElement = driver.findElement(By.cssSelector("#rdReadyForExport"));
                    if (readyElement != null) {
                        String status = readyElement.getAttribute("data-ready");
                        if ("true".equals(status)) {
                            break;
                        }
                    }
                    if (waitCount >= 20)
                        break;
                
                    waitCount++;
                    Thread.sleep(500);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Exporter.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Each chart's id replaces {0} in the template, so out_{0}.svg with id c1 gives
            // out_c1.svg. A chart without a container still gets a file, written with empty
            // content.
            List<WebElement> charts = driver.findElements(By.cssSelector(".rdChartCanvas"));
            for(WebElement chart: charts) {
                String id = chart.getAttribute("id");
                List<WebElement> found = chart.findElements(By.cssSelector(".highcharts-container"));
                WebElement svgElement = found.isEmpty() ? null : found.get(0);

                String svg = "";
                if (svgElement != null)
                    svg = svgElement.getAttribute("outerHTML");

                saveFile(outputFileNameTemplate.replace("{0}", id), svg);
            }
        } finally {
            driver.quit();
        }
        return false;
    }


    public static boolean isNullOrBlank(String param){
        // Strings made only of whitespace count as blank, as well as null and empty strings.
        return (param == null || param.trim().length() == 0);
    }


    static String readFile(String path, Charset encoding) throws IOException
    {
        // The whole file is loaded into memory and decoded with the caller's charset.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        String ret = new String(encoded, encoding);
        
        // Remove UTF-8 BOM
        if (ret.length() > 0) {
            if (ret.charAt(0) == 0xEF) {
                ret = ret.substring(3);
            } else {
                // A leading U+FEFF character, which is what a UTF-8 byte order mark decodes to
                // under UTF-8, is stripped so it does not end up in the substituted template.
                ret = ret.replaceAll("^\uFEFF", "");
            }
        }
        
        return ret;
    }

    static void saveFile(String path, String content) throws FileNotFoundException
    {
        // The file at path is created, or truncated if it already exists, and the text is encoded
        // with the platform default charset.
        PrintWriter out = new PrintWriter(path);
        out.write(content);
        out.close();
    }
}
