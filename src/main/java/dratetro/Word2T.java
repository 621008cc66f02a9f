/*
 * Runs one conversion of a fixed PDF in Config.inputDir into a ".v2.docx" file in
 * Config.outputDir.
 */
package dratetro;

import java.io.File;

public class Word2T {
    
    public static void main(String[] args) throws Exception {
        //原始文件
        File f = new File(Config.inputDir,"副本word制作电子板报英语报.pdf");
        //输出文件
        File f1 = new File(Config.outputDir, f.getName()+".v2.docx");
        WordDocument document = new WordDocument();
        document.convert(f,f1, 0);
    }
}
