// Stand-in for the server's pack builder: writes a folder into an encrypted book pack in the TCPK v1
// format that Pack.open reads ("TCPK", version 1, one ignored byte, the index nonce, the
// little-endian index length, the index JSON sealed with AES-256-GCM and AAD "index", then each file
// deflated and sealed with its own nonce and its path as AAD). KEY is the content key a licence must
// carry to read the placeholder pack; it lives here, in the README and in the tests only.
// Run: java stubs/PackWriter.java [stubs/book] [src/main/assets/book.pack]

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.Deflater;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PackWriter {
    static final String KEY = "adab51efc0a17a6373d0b60cf13dc2752735f6402a82fcad22f9076c1093079c";
    static final int VERSION = 3;
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args.length > 0 ? args[0] : "stubs/book");
        Path dst = Path.of(args.length > 1 ? args[1] : "src/main/assets/book.pack");
        SecretKeySpec key = new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES");
        List<Path> files;
        try (var walk = Files.walk(src)) { files = walk.filter(Files::isRegularFile).sorted().toList(); }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder index = new StringBuilder("{\"version\":" + VERSION + ",\"files\":{");
        for (Path f : files) {
            String path = src.relativize(f).toString().replace('\\', '/');
            byte[] plain = Files.readAllBytes(f);
            byte[] nonce = nonce();
            byte[] sealed = seal(key, nonce, deflate(plain), path);
            if (index.charAt(index.length() - 1) != '{') index.append(',');
            index.append('"').append(path).append("\":{\"o\":").append(body.size())
                .append(",\"l\":").append(sealed.length).append(",\"s\":").append(plain.length)
                .append(",\"z\":1,\"n\":\"").append(Base64.getEncoder().encodeToString(nonce)).append("\"}");
            body.write(sealed);
        }
        index.append("}}");

        byte[] inonce = nonce();
        byte[] sealedIndex = seal(key, inonce, index.toString().getBytes(StandardCharsets.UTF_8), "index");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("TCPK".getBytes(StandardCharsets.US_ASCII));
        out.write(1); out.write(0);
        out.write(inonce);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sealedIndex.length).array());
        out.write(sealedIndex);
        body.writeTo(out);
        Files.createDirectories(dst.toAbsolutePath().getParent());
        Files.write(dst, out.toByteArray());
        System.out.println("PackWriter: " + files.size() + " files -> " + dst);
    }

    static byte[] nonce() { byte[] n = new byte[12]; RANDOM.nextBytes(n); return n; }

    static byte[] seal(SecretKeySpec key, byte[] nonce, byte[] data, String aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return c.doFinal(data);
    }

    static byte[] deflate(byte[] data) throws IOException {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(data); d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }
}
