/*
 * Runs as IN OUT [DIR...]: it makes each DIR, then, for every .aar directly in IN, reads the
 * nested classes.jar through a second zip stream into OUT and copies its res files beside the
 * archive. Files already present are replaced, so a class found in two archives keeps the copy
 * from whichever archive is unpacked last.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Unpacks AARs: for each IN/X.aar, classes.jar's entries go to OUT, and res/** to IN/X/res. Makes the folders DIR... (for aapt -J). */
public class UnpackAars {
    public static void main(String[] a) throws IOException {
        Path in = Paths.get(a[0]), out = Paths.get(a[1]);
        for (int i = 2; i < a.length; i++) Files.createDirectories(Paths.get(a[i]));
        File[] aars = in.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles gives null when IN is not a readable folder; the tool then stops after making
        // the DIR folders.
        if (aars == null) return;
        for (File aar : aars) {
            // For IN/foo.aar this is IN/foo, the folder that holds that archive's res tree.
            Path res = in.resolve(aar.getName().replaceAll("\\.aar$", ""));
            try (ZipFile z = new ZipFile(aar)) {
                ZipEntry jar = z.getEntry("classes.jar");
                if (jar != null) unzip(new ZipInputStream(z.getInputStream(jar)), out);
                for (ZipEntry e : java.util.Collections.list(z.entries()))
                    if (e.getName().startsWith("res/") && !e.isDirectory())
                        copy(z.getInputStream(e), res.resolve(e.getName()));
            }
        }
    }

    static void unzip(ZipInputStream zin, Path out) throws IOException {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; )
            if (!e.isDirectory()) copy(zin, out.resolve(e.getName()));
    }

    static void copy(InputStream s, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(s, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
