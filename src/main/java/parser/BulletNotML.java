/*
 * Parses BulletML's brace-and-semicolon script into a tree whose Token leaves hold the consumed
 * text in input order. parseBulletml loads the whole input and resets the cursor, then element
 * recurses once per element. Every piece of input is consumed through take, the only method that
 * advances pos, so line and column stay correct for error messages. An element's name chooses its
 * node class reflectively, and an element either encloses child elements in braces or ends with
 * ';' after an optional Expression.
 */
package parser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the brace-and-semicolon notation of BulletML into a tree that keeps every token. */
public class BulletNotML {

    /**
     * Padded with spaces so indexOf can require a whole name: " wait " is found, " wai " is not.
     */
    private static final String NAMES = " bulletml bullet action fire changeDirection changeSpeed"
        + " accel wait vanish repeat direction speed horizontal vertical term times bulletRef"
        + " actionRef fireRef param ";
    // A number, a variable or an operator
    private static final String OPERAND = "\\d+(\\.\\d+)?|\\$[A-Za-z0-9]+|[-+*/%()]";

    private String name, text;
    /**
     * pos indexes the next unread character of text; line and column are its 1-based place, kept
     * in step only by take.
     */
    private int tabSize, pos, line, column;

    public static class Node {
        List<Node> children = new ArrayList<>();
        // The identifier after an element's name, for type() or label()
        Token ident;

        public List<Node> getChildNodes() {
            return children;
        }
    }

    public static class Token extends Node {
        String image;

        Token(String image) {
            this.image = image;
        }

        public String getImage() {
            return image;
        }

        /**
         * Every token made by take is either all whitespace or has none, so its first character
         * decides.
         */
        public boolean isWhite() {
            return Character.isWhitespace(image.charAt(0));
        }
    }

    public static class Expression extends Node {}

    public abstract static class Typed extends Node { public Token type() { return ident; } }
    public abstract static class Labeled extends Node { public Token label() { return ident; } }

    public static class Bulletml extends Typed {}
    public static class Bullet extends Labeled {}
    public static class Action extends Labeled {}
    public static class Fire extends Labeled {}
    public static class ChangeDirection extends Node {}
    public static class ChangeSpeed extends Node {}
    public static class Accel extends Node {}
    public static class Wait extends Node {}
    public static class Vanish extends Node {}
    public static class Repeat extends Node {}
    public static class Direction extends Typed {}
    public static class Speed extends Typed {}
    public static class Horizontal extends Typed {}
    public static class Vertical extends Typed {}
    public static class Term extends Node {}
    public static class Times extends Node {}
    public static class BulletRef extends Labeled {}
    public static class ActionRef extends Labeled {}
    public static class FireRef extends Labeled {}
    public static class Param extends Node {}

    public Bulletml parseBulletml(File file, String encoding) throws Exception {
        try (Reader reader = new FileReader(file)) {
            // Tab stops every 8 columns for error positions.
            return parseBulletml(file.getPath(), reader, 8);
        }
    }

    public Bulletml parseBulletml(String name, Reader reader, int tabSize) throws Exception {
        StringBuffer buff = new StringBuffer();
        for (int c; (c = reader.read()) >= 0;) {
            buff.append((char) c);
        }
        this.name = name;
        this.text = buff.toString();
        this.tabSize = tabSize;
        // The state is reset so one instance can parse several inputs in turn; the reader is read
        // to its end and left open.
        pos = 0;
        line = column = 1;
        // White before the top element is skipped
        take(new Node(), "\\s+");
        // Checked here so that element() can only build a Bulletml for the cast below; a script
        // beginning with another name, such as fire, would otherwise end in a ClassCastException
        // instead of a positioned error.
        if (match("bulletml\\b") == null) {
            throw error("expected bulletml");
        }
        Bulletml d = (Bulletml) element();
        take(d, "\\s+");
        if (pos < text.length()) {
            throw error("text after the top element");
        }
        return d;
    }

    private Node element() throws Exception {
        Matcher m = match("[A-Za-z]\\w*");
        if (m == null || NAMES.indexOf(" " + m.group() + " ") < 0) {
            throw error("expected an element or '}'");
        }
        // For example changeDirection becomes parser.BulletNotML$ChangeDirection; each nested
        // class has the implicit no-argument constructor.
        String c = getClass().getName() + "$" + Character.toUpperCase(m.group().charAt(0)) + m.group().substring(1);
        Node e = (Node) Class.forName(c).getDeclaredConstructor().newInstance();
        take(e, "\\w+");
        // Only elements with type() or label() take an identifier
        if ((e instanceof Typed || e instanceof Labeled) && take(e, "\\s+(?=[A-Za-z])") != null) {
            e.ident = take(e, "\\w+");
        }
        take(e, "\\s+");
        if (take(e, "\\{") != null) {
            take(e, "\\s+");
            while (take(e, "}") == null) {
                e.children.add(element());
                take(e, "\\s+");
            }
            return e;
        }
        Expression x = new Expression();
        // Operands need no space between them, and whitespace joins the Expression only when
        // another operand follows: "1 + $rank;" yields the tokens 1, space, +, space, $rank, while
        // a space before ';' goes to the element.
        while (take(x, OPERAND) != null) {
            take(x, "\\s+(?=" + OPERAND + ")");
        }
        if (!x.children.isEmpty()) {
            e.children.add(x);
            take(e, "\\s+");
        }
        // Also reached when an operand is cut short: in "1.;" only 1 matches, so ';' is sought at
        // the dot.
        if (take(e, ";") == null) {
            throw error("expected ';'");
        }
        return e;
    }

    // The match of the pattern at the current place, or null
    private Matcher match(String regex) {
        Matcher m = Pattern.compile(regex).matcher(text).region(pos, text.length());
        return m.lookingAt() ? m : null;
    }

    // Moves past the match, if any, adding its token to the node
    private Token take(Node node, String regex) {
        Matcher m = match(regex);
        if (m == null) {
            return null;
        }
        Token t = new Token(m.group());
        node.children.add(t);
        for (; pos < m.end(); pos++) {
            char c = text.charAt(pos);
            if (c == '\n') {
                line++;
                column = 1;
            } else if (c == '\t') {
                // Jumps to the next tab stop: with tabSize 8, column 1 or 5 goes to 9, and column
                // 16 goes to 17.
                column = ((column - 1) / tabSize + 1) * tabSize + 1;
            } else {
                column++;
            }
        }
        return t;
    }

    /**
     * Returned rather than thrown so callers write throw error(...); the message reads
     * name:line:column: reason.
     */
    private IllegalArgumentException error(String reason) {
        return new IllegalArgumentException(name + ":" + line + ":" + column + ": " + reason);
    }
}
