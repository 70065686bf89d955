/*
 * Reads a parse tree from a file named by the first argument, or from standard input, and writes
 * it to standard output as XML. output walks the tree recursively: each node becomes an element
 * named from its class, and its Token-returning getters become attributes. If an Expression child
 * is found, the element's text is that expression's token images joined together. Otherwise its
 * non-Token children become nested elements. Any failure prints the stack trace and exits with
 * status 1.
 */
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import parser.BulletNotML.Bulletml;
import parser.BulletNotML.Expression;
import parser.BulletNotML.Node;
import parser.BulletNotML.Token;

public class Main {

    public static void main(String[] args) {
        try {
            Bulletml d;

            // With no arguments, standard input is parsed under the name "-" and closed
            // afterwards.
            if (args.length == 0) {
                Reader is = new java.io.InputStreamReader(System.in);
                d = new parser.BulletNotML().parseBulletml("-",
                    is,
                    8);
                is.close();
            } else {
                d = new parser.BulletNotML().parseBulletml(new File(args[0]), null);
            }
            PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
            out.println("<?xml version=\"1.0\" ?>");
            out.println("<!DOCTYPE bulletml SYSTEM \"http://bulletml.example/bulletml/bulletml.dtd\">");
            output(out, 0, d);
            // Closing the writer flushes everything output printed.
            out.close();

        } catch (Exception e) {
            // Any parse or reflection failure is printed, and main exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Indents two spaces per level, so a node at level 2 starts after four spaces.
     */
    private static void output(PrintWriter out, int level, Node node) throws Exception {
        for (int i = 0; i < level; i++) {
            out.print("  ");
        }
        // Element name is the simple class name, cut at the first '_', with a lower-case first letter
        String name = node.getClass().getName();
        // For example "pkg.Outer$Bullet_Ref" becomes "Outer$Bullet_Ref", then "Bullet_Ref", then
        // "Bullet", and finally "bullet".
        name = name.substring(name.lastIndexOf('.') + 1);
        name = name.substring(name.lastIndexOf('$') + 1);
        int index = name.indexOf('_');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        name = uncapitalize(name);
        out.print("<" + name);
        // Every no-argument getter returning a Token becomes an attribute
        Method[] ms = node.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            Method m = ms[i];
            // The attribute name is the getter's full method name, null tokens are skipped, and
            // the order is whatever getMethods returns.
            if (m.getReturnType().equals(Token.class) && m.getParameterTypes().length == 0) {
                Token t = (Token) m.invoke(node);
                if (t != null) {
                    out.print(" " + m.getName() + "=\"" + t.getImage().replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\"", "&quot;") + "\"");
                }
            }
        }
        // Works on a copy so removing Tokens leaves the node's own child list untouched.
        List children = new LinkedList(node.getChildNodes());
        Expression expression = null;
        // Scanning stops at the first Expression, so only Tokens before it are removed.
        for (Iterator it = children.iterator(); it.hasNext();) {
            Node child = (Node) it.next();
            if (child instanceof Expression) {
                expression = (Expression) child;
                break;
            } else if (child instanceof Token) {
                it.remove();
            }
        }
        // A node with only Token children gets a self-closing tag.
        if (children.isEmpty()) {
            out.println(" />");
            return;
        } else if (expression != null) {
            out.print(">");
            out.print(getImage(expression));
            out.println("</" + name + ">");
            return;
        } else {
            out.println(">");
            for (Iterator it = children.iterator(); it.hasNext();) {
                Node child = (Node) it.next();
                output(out, level + 1, child);
            }
        }
        // Indents the closing tag to match the opening one.
        for (int i = 0; i < level; i++) {
            out.print("  ");
        }
        out.println("</" + name + ">");
    }

    private static String getImage(Node node) {
        StringBuffer buff = new StringBuffer();
        getImage(buff, node);
        return buff.toString();
    }

    /**
     * Appends token images depth-first and skips whitespace tokens, so the tokens "1", " ", "+",
     * "2" give "1+2".
     */
    private static void getImage(StringBuffer buff, Node node) {
        if (node instanceof Token) {
            Token t = (Token) node;
            if (!t.isWhite()) {
                buff.append(t.getImage());
            }
        } else {
            for (Iterator it = node.getChildNodes().iterator(); it.hasNext();) {
                Node child = (Node) it.next();
                getImage(buff, child);
            }
        }
    }

    /**
     * The string must be non-empty, because charAt(0) throws on an empty name.
     */
    private static String uncapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
