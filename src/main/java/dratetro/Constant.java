/*
 * Holds one shared left-alignment Jc; it is mutable, so changing it changes every paragraph
 * holding it.
 */
package dratetro;

import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;

public class Constant {
    /** Paragraphs are placed by indents, so they all align left. */
    public static final Jc alignment = new Jc();
    static {
        alignment.setVal(JcEnumeration.LEFT);
    }
}
