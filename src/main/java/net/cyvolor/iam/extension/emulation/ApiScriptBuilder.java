/*
 * Builds the JavaScript API text for each of the three bridge kinds by joining asset files and
 * placing the result inside a wrapper template. Each build method reads the shared common
 * directory, or only common/utils.js for trusted domains, and then a directory for its own kind.
 * fillWrapper then substitutes that text into apiNamespaceWrapper.js. All reads go through the
 * AssetManager given to the constructor, and nothing is cached, so each call reads the assets
 * again.
 */
package net.cyvolor.iam.extension.emulation;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Combines all the JavaScript source files for a given API into a single Javascript string.
 *
 */
public class ApiScriptBuilder {

    /**
     * Paths are relative to the assets root and joined with File.separator; the other directories
     * and the wrapper path are built from this one.
     */
    private static final String apiDir = "extension" + File.separator + "emulation" + File.separator
        + "api";
    private static final String commonDir = apiDir + File.separator + "common";
    private static final String foregroundDir = apiDir + File.separator + "foreground";
    private static final String backgroundDir = apiDir + File.separator + "background";
    private static final String trustedDomainDir = apiDir + File.separator + "trustedDomain";
    private static final String wrapperPath = apiDir + File.separator + "apiNamespaceWrapper.js";

    private final AssetManager assets;

    public ApiScriptBuilder(AssetManager assets) {
        this.assets = assets;
    }

    public String buildForegroundApi() throws IOException {
        StringBuilder builder = new StringBuilder();
        // Common scripts come first, so the foreground scripts follow them in the joined text.
        builder.append(readDirectory(commonDir)).append(readDirectory(foregroundDir));

        return fillWrapper(builder.toString());
    }

    public String buildBackgroundApi() throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(readDirectory(commonDir)).append(readDirectory(backgroundDir));

        return fillWrapper(builder.toString());
    }

    public String buildTrustedDomainApi() throws IOException {
        StringBuilder builder = new StringBuilder();
        // The trusted-domain API takes only utils.js from the common directory, so the other
        // common scripts are not part of it.
        builder.append(readAsset(commonDir + File.separator + "utils.js")).append(
            readDirectory(trustedDomainDir));

        return fillWrapper(builder.toString());
    }

    private String fillWrapper(String javascriptApi) throws IOException {
        StringBuilder builder = readAsset(wrapperPath);
        // Every occurrence of the literal placeholder is replaced; if the wrapper had none, the
        // API text would not appear in the result.
        return builder.toString().replace("${javascriptApi}", javascriptApi);
    }

    private StringBuilder readDirectory(String directory) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Files are appended in the order list returns them; an empty directory adds nothing.
        for (String file : assets.list(directory)) {
            builder.append(readAsset(directory + File.separator + file));
        }
        return builder;
    }

    private StringBuilder readAsset(String path) throws IOException {
        BufferedReader reader = null;
        InputStream input = null;
        StringBuilder asset = new StringBuilder();
        try {
            input = assets.open(path);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets "\n" again; a file without a
                // final newline still ends in one, which keeps the next file from starting on the
                // same line.
                asset.append(line + "\n");
            }
        } finally {
            // The asset stream is closed even when reading throws, and the IOException still
            // propagates to the build method.
            if (input != null) {
                input.close();
            }
        }

        return asset;
    }
}
