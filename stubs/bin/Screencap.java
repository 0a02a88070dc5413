// Part of the screencap stand-in: writes a PNG of the given WIDTHxHEIGHT to stdout.
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class Screencap {
    public static void main(String[] args) throws Exception {
        String[] size = args[0].trim().split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", System.out);
        System.out.flush();
    }
}
