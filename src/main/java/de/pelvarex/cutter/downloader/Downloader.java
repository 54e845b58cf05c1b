/*
 * Manages a local yt-dlp binary. It picks the file name for the current OS inside the given
 * folder, fetches the matching asset from the latest GitHub release the first time the file is
 * missing, and runs the binary as a child process. Callers use download, which makes sure the
 * binary is present, builds the command line and blocks until the process ends.
 */
package de.pelvarex.cutter.downloader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelvarex.cutter.util.OsCheck;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Downloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Downloader.class);

    private static final String YT_DLP_LATEST = "https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest";

    private final File localInstall;

    private final File directory;

    public Downloader(File directory) {
        this.directory = directory;
        // The name is fixed at construction, so the OS is checked only once per instance.
        this.localInstall = new File(directory, determineFilename());
    }

    private String determineFilename() {
        return switch (OsCheck.getOperatingSystemType()) {
            case Windows -> "yt-dlp.exe";
            case MacOS -> "yt-dlp_macos";
            case Linux -> "yt-dlp_linux";
            case Other -> "";
        };
    }

    /**
     * Extra arguments go between the update flags and the url; for example, download(u, f, "-x")
     * runs the binary with --update-to nightly -x u --output and f's absolute path.
     */
    public void download(String url, File output, String... command) throws IOException, InterruptedException {
        organizeResource();
        List<String> prebuildCommand = new ArrayList<>();
        prebuildCommand.add(localInstall.getAbsolutePath());
        prebuildCommand.add("--update-to");
        prebuildCommand.add("nightly");
        prebuildCommand.addAll(Arrays.asList(command));
        prebuildCommand.add(url);
        prebuildCommand.add("--output");
        prebuildCommand.add(output.getAbsolutePath());
        ProcessBuilder processBuilder = new ProcessBuilder(prebuildCommand);

        try {
            // The process runs in the resources folder with the console streams inherited. waitFor
            // blocks until it exits, but the exit code is not read, so only a start failure or an
            // interruption reaches the caller, and it is logged first.
            processBuilder.directory(directory).inheritIO().start().waitFor();
        } catch (InterruptedException | IOException e) {
            LOGGER.error("Error occurred while downloading using Yt-DLP", e);
            throw e;
        }

    }

    /**
     * Returns at once when the binary is already there; if the download leaves it missing, it
     * throws IllegalStateException naming the expected path.
     */
    public void organizeResource() throws IOException, InterruptedException {
        if (localInstall.exists()) {
            return;
        }
        LOGGER.info("Downloading yt-dlp");
        grabFromGithub(name -> name.equals(localInstall.getName()));

        if (!localInstall.exists()) {
            throw new IllegalStateException("yt-dlp has not been downloaded. Please place the binary into the folder " + localInstall);
        }
    }

    protected void grabFromGithub(Predicate<String> namePredicate) throws IOException, InterruptedException {
        HttpClient httpClient = HttpClient.newHttpClient();
        // The cutter.ytdlp.releases system property can replace the release endpoint; a fixed
        // User-Agent header is sent with every request.
        HttpRequest httpRequest = HttpRequest.newBuilder().uri(URI.create(System.getProperty("cutter.ytdlp.releases", YT_DLP_LATEST))).setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/117.0").GET().build();

        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails before the body is parsed.
        if (response.statusCode() != 200) {
            throw new IOException("Could not look up the latest yt-dlp release, HTTP status " + response.statusCode());
        }
        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();

        JsonArray assets = root.getAsJsonArray("assets");

        for (JsonElement asset : assets) {
            JsonObject innerObject = asset.getAsJsonObject();
            String name = innerObject.get("name").getAsString();
            String downloadUrl = innerObject.get("browser_download_url").getAsString();

            // Only the first asset whose name passes the predicate is copied. Files.copy without
            // options fails if the target already exists, and organizeResource rules that out by
            // checking first.
            if (namePredicate.test(name) && downloadUrl != null) {
                try (InputStream inputStream = new URL(downloadUrl).openStream()) {
                    Files.copy(inputStream, localInstall.toPath());
                }
                // Sets the permission bit so the binary can be started on systems that need it.
                localInstall.setExecutable(true);
                break;

            }
        }
    }
}
