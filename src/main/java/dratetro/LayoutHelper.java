package dratetro;

/**
 * Line operations of PdfLayoutAnalyzer that WordDocument calls.
 */
public class LayoutHelper {
    public void trimLeadingSpaces(LayoutModel.TextLine line) {
        PdfLayoutAnalyzer.trimLeadingSpaces(line);
    }
}
