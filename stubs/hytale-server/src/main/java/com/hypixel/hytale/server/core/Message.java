// Stand-in for the Hytale server: a chat message, written from the plugin's calls alone.
package com.hypixel.hytale.server.core;

import java.util.List;

public class Message {
    private final String text;
    private final List<Message> children;

    private Message(String text, List<Message> children) {
        this.text = text;
        this.children = children;
    }

    public static Message raw(String text) {
        return new Message(text, List.of());
    }

    public static Message join(Message... messages) {
        return new Message("", List.of(messages));
    }

    /** The stand-in console shows no colours, so the colour is not kept. */
    public Message color(String color) {
        return this;
    }

    /** The plain text of this message and the messages joined into it, without colours. */
    @Override
    public String toString() {
        StringBuilder plain = new StringBuilder(text);
        children.forEach(plain::append);
        return plain.toString();
    }
}
