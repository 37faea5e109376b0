import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every file of a folder into pak0.pak and lists it in pak0.mf
 * (one writeUTF line "name;offset;size" per file), the archive PakArchive reads.
 * Usage: java PakBuilder.java <source folder> <output folder>
 */
public class PakBuilder {
    public static void main(String[] args) throws Exception {
        File[] files = new File(args[0]).listFiles(File::isFile);
        // Sorting fixes the pack order, and with it every offset in the manifest, so two runs over
        // the same folder give the same files; listFiles returns names in no set order.
        Arrays.sort(files);
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        DataOutputStream lines = new DataOutputStream(manifest);
        for (File file : files) {
            byte[] data = Files.readAllBytes(file.toPath());
            // The offset is the pack size before this file is appended, which is the file's first
            // byte: files of 10 and 5 bytes get offsets 0 and 10.
            lines.writeUTF(file.getName() + ";" + pak.size() + ";" + data.length);
            pak.write(data);
        }
        File out = new File(args[1]);
        out.mkdirs();
        try (FileOutputStream stream = new FileOutputStream(new File(out, "pak0.pak"))) {
            pak.writeTo(stream);
        }
        try (FileOutputStream stream = new FileOutputStream(new File(out, "pak0.mf"))) {
            manifest.writeTo(stream);
        }
    }
}
