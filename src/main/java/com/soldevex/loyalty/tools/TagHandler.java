/*
 * Lays out lists by appending to the output as list tags open and close; no state is kept between
 * calls, so nested lists get no indentation.
 */
package com.soldevex.loyalty.tools;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Shows the list tags of the server's rich text that Html.fromHtml leaves to a handler: each
 * list item on a line of its own, after a bullet.
 */
public class TagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // A newline is added only when the output doesn't already end a line, so items get
                // no blank lines between them.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
                output.append("\u2022 ");
            } else {
                output.append('\n');
            }
        } else if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            // Closing a list adds a second newline after the last item's, leaving a blank line:
            // <ul><li>A</li><li>B</li></ul> gives "• A\n• B\n\n".
            if (!opening) output.append('\n');
        }
    }
}
