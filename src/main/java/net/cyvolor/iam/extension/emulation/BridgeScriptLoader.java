/*
 * Produces the complete script for each bridge kind. It takes the wrapped API from
 * ApiScriptBuilder, then appends bridge/utils.js and then the bridge file for that kind, in that
 * order, so the bridge scripts come after the API text. Each call reads the assets again, and an
 * IOException from any read ends the build.
 */
package net.cyvolor.iam.extension.emulation;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Combines the API javascript with the bridge source files generating the Bridge javascript.
 *
 */
public class BridgeScriptLoader {

    /**
     * Bridge sources sit beside the api directory that ApiScriptBuilder reads, under the same
     * extension/emulation prefix.
     */
    private static final String bridgeDir = "extension" + File.separator + "emulation"
        + File.separator + "bridge";

    private static final String utilsPath = bridgeDir + File.separator + "utils.js";
    private static final String trustedDomainBridgePath = bridgeDir + File.separator
        + "trustedDomainBridge.js";
    private static final String foregroundBridgePath = bridgeDir + File.separator
        + "foregroundBridge.js";
    private static final String backgroundBridgePath = bridgeDir + File.separator
        + "backgroundBridge.js";

    private final AssetManager assets;
    private final ApiScriptBuilder apiBuilder;

    public BridgeScriptLoader(AssetManager assets, ApiScriptBuilder builder) {
        this.assets = assets;
        this.apiBuilder = builder;
    }

    /**
     * The order is wrapped API, then shared bridge utils, then the trusted-domain bridge file; the
     * foreground and background builds follow the same pattern.
     */
    public String buildTrustedDomainBridge() throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(apiBuilder.buildTrustedDomainApi());
        builder.append(readAsset(utilsPath));
        builder.append(readAsset(trustedDomainBridgePath));
        return builder.toString();
    }

    public String buildForegroundBridge() throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(apiBuilder.buildForegroundApi());
        builder.append(readAsset(utilsPath));
        builder.append(readAsset(foregroundBridgePath));
        return builder.toString();
    }

    public String buildBackgroundBridge() throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(apiBuilder.buildBackgroundApi());
        builder.append(readAsset(utilsPath));
        builder.append(readAsset(backgroundBridgePath));
        return builder.toString();
    }

    /**
     * Reads like ApiScriptBuilder.readAsset: decodes as UTF-8, ends every line in "\n" and closes
     * the stream in finally.
     */
    private StringBuilder readAsset(String path) throws IOException {
        BufferedReader reader = null;
        StringBuilder asset = new StringBuilder();
        InputStream input = null;
        try {
            input = assets.open(path);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                asset.append(line + "\n");
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }

        return asset;
    }
}
