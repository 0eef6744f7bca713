/*
 * Holds the hex colour palette and small helpers that build coloured Hytale chat messages, choose
 * a colour for a connector state, produce the startup banner lines and add the console colour to
 * log lines.
 */
package gg.dalvovik.hytale.platform;

import com.hypixel.hytale.server.core.Message;

import gg.dalvovik.hytale.core.ConnectorState;

import java.util.List;

final class ChatFormat {
    static final String BRAND = "#B355FE";
    static final String MUTED = "#8A8F98";
    static final String LABEL = "#C3C8D0";
    static final String VALUE = "#FFFFFF";
    static final String OK = "#4ADE80";
    static final String WARN = "#FACC15";
    static final String ERROR = "#F87171";
    /**
     * ANSI escape that starts the brand colour on the console; CONSOLE_RESET ends it so the rest
     * of the line keeps the terminal default.
     */
    private static final String CONSOLE_BRAND = "\u001B[0;35m";
    private static final String CONSOLE_RESET = "\u001B[0m";
    private static final String CONSOLE_PREFIX = "[Dalvovik]";

    private ChatFormat() {
    }

    static Message text(String value, String color) {
        return Message.raw(value).color(color);
    }

    static Message labeled(String label, String value, String valueColor) {
        // The label gets ": " appended and the LABEL colour, while the value keeps the caller's
        // colour, so "State" and "RUNNING" become "State: " plus "RUNNING".
        return Message.join(new Message[]{text(label + ": ", LABEL), text(value, valueColor)});
    }

    /**
     * Every line starts with the exact console prefix, so passing each one through console()
     * colours its prefix.
     */
    static List<String> startupLines(String version, String platformVersion) {
        return List.of(
                "[Dalvovik] Executor enabled on Hytale " + platformVersion,
                "[Dalvovik] Version: " + version,
                "[Dalvovik] Website: https://shop.example",
                "[Dalvovik] Docs: https://docs.shop.example");
    }

    static Message separator() {
        return text(" | ", MUTED);
    }

    static String stateColor(ConnectorState state) {
        return switch (state) {
            case RUNNING -> OK;
            case BACKING_OFF -> WARN;
            // Any state other than RUNNING and BACKING_OFF, STOPPED included, is shown in the
            // error colour.
            default -> ERROR;
        };
    }

    /**
     * Only lines starting with the exact prefix are changed. For example, "[Dalvovik] Version: 1"
     * keeps its text, and only the prefix is wrapped in ANSI codes.
     */
    static String console(String line) {
        return line.startsWith(CONSOLE_PREFIX)
                ? CONSOLE_BRAND + CONSOLE_PREFIX + CONSOLE_RESET + line.substring(CONSOLE_PREFIX.length())
                : line;
    }
}
