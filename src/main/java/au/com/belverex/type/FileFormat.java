/*
 * Recognises document formats from an extension or file name and gives each a drawable icon, with
 * Unknown when nothing matches.
 */
package au.com.belverex.type;

import au.com.belverex.R;
import au.com.belverex.utils.ObjectUtil;

public enum FileFormat {

    Doc("doc", R.drawable.ic_word),
    Docx("docx", R.drawable.ic_word),
    Excel("xls", R.drawable.ic_excel),
    Excelx("xlsx", R.drawable.ic_excel),
    Pdf("pdf", R.drawable.ic_pdf),
    Ppt("ppt", R.drawable.ic_ppt),
    Pptx("pptx", R.drawable.ic_ppt),
    Unknown(null, -1);

    private final String value;
    private final int iconResourceId;

    FileFormat(String value, int iconResourceId) {
        this.value = value;
        this.iconResourceId = iconResourceId;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    /**
     * Ignores case: "PDF" gives Pdf. Unknown's null value is never matched, and its icon -1
     * is not a drawable id.
     */
    public static FileFormat getType(final String fileFormat) {
        FileFormat type = Unknown;

        if(!ObjectUtil.isNullOrEmpty(fileFormat)) {
            final FileFormat fileFormats[] = FileFormat.values();
            for (int i = 0; i <fileFormats.length ; i++) {
                final FileFormat format = fileFormats[i];
                if(fileFormat.equalsIgnoreCase(format.value)) {
                    type = format;
                    break;
                }
            }
        }

        return type;
    }

    /**
     * Uses only the text after the last dot: "report.final.PDF" gives "PDF" and so Pdf. A name
     * with no dot passes null, and "file." passes an empty string, and both end as Unknown.
     */
    public static FileFormat getTypeFromFileName(String fileName) {
        String fileFormat = null;

        if(!ObjectUtil.isNullOrEmpty(fileName)) {
            final int lastIndex = fileName.lastIndexOf(".");
            if(lastIndex != -1) {
                fileFormat = fileName.substring(lastIndex + 1);
            }
        }

        return FileFormat.getType(fileFormat);
    }
}
