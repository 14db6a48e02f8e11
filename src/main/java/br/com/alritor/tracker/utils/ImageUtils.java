package br.com.alritor.tracker.utils;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Adds two same-size bitmaps channel by channel, capping each at 255: alpha 0x80 + 0xA0 =
     * 0x120 becomes 0xFF. The copy is made before the size check, so a mismatch throws after
     * allocating it.
     */
    public static Bitmap addBitmap(Bitmap bm1, Bitmap bm2) {
        //cria uma cópia como resultado, considerando a imagem de transparência
        Bitmap result = bm1.copy(Bitmap.Config.ARGB_8888, true);

        if (bm1.getWidth() != bm2.getWidth() || bm1.getHeight() != bm2.getHeight())
            throw new IllegalArgumentException("As imagens devem ter o mesmo tamanho!");

        for (int x = 0; x < bm1.getWidth(); x++) {
            for (int y = 0; y < bm1.getHeight(); y++) {
                //Obtem a cor do pixel na mesma posição nas duas imagens
                int cor = bm1.getPixel(x, y);

                /*
                Extrai canal Alpha e Cor para primeira imagem, utilizando operador de deslocamento
                para a direita e máscara de 8 bits:
                -bits AAAAAAAA (bits 24-31)
                */
                int aPixel1;
                int rPixel1;
                int gPixel1;
                int bPixel1;

                aPixel1 = (cor >> 24) & 0xff;
                //-bits RRRRRRRR (bits 16-23)
                rPixel1 = (cor >> 16) & 0xff;
                //-bit GGGGGGGG
                gPixel1 = (cor >> 8) & 0xff;
                //-bit BBBBBBBB
                bPixel1 = cor & 0xff;

                //mesma cor (ARGB) da outra imagem
                cor = bm2.getPixel(x, y);
                int aPixel2;
                int rPixel2;
                int gPixel2;
                int bPixel2;

                aPixel2 = (cor >> 24) & 0xff;
                rPixel2 = (cor >> 16) & 0xff;
                gPixel2 = (cor >> 8) & 0xff;
                bPixel2 = cor & 0xff;

                //soma canal a canal
                int aPixelFinal = aPixel1 + aPixel2;
                int rPixelFinal = rPixel1 + rPixel2;
                int gPixelFinal = gPixel1 + gPixel2;
                int bPixelFinal = bPixel1 + bPixel2;

                //válida, considerando limite de cores
                if (rPixelFinal > 255) rPixelFinal = 255;
                if (gPixelFinal > 255) gPixelFinal = 255;
                if (bPixelFinal > 255) bPixelFinal = 255;
                if (aPixelFinal > 255) aPixelFinal = 255;

                // monta o pixel ARGB e seta novo pixel no resultado
                int pixel = 0;
                // Each channel is 0..255 in its own byte, so adding equals OR-ing; alpha 255
                // shifted by 24 gives a negative int, which is still the right ARGB value.
                pixel += bPixelFinal;
                pixel += (gPixelFinal << 8);
                pixel += (rPixelFinal << 16);
                pixel += (aPixelFinal << 24);

                result.setPixel(x, y, pixel);
            }
        }

        return result;
    }

    /**
     * Any pixel of newImage with nonzero alpha, even nearly transparent, fully replaces the base
     * pixel without blending. Sizes must match or it throws.
     */
    public static Bitmap replaceImage(Bitmap baseImage, Bitmap newImage) {
        //cria uma cópia como resultado, considerando a imagem de transparência
        Bitmap result = baseImage.copy(Bitmap.Config.ARGB_8888, true);

        if (baseImage.getWidth() != newImage.getWidth() || baseImage.getHeight() != newImage.getHeight())
            throw new IllegalArgumentException("As imagens devem ter o mesmo tamanho!");

        for (int x = 0; x < baseImage.getWidth(); x++) {
            for (int y = 0; y < baseImage.getHeight(); y++) {
                //Obtem a cor do pixel da nova imagem e extrai o canal Alpha;
                //pixels não totalmente transparentes substituem os da imagem base
                int pixel = newImage.getPixel(x, y);
                int aPixel = (pixel >> 24) & 0xff;

                if (aPixel != 0) {
                    result.setPixel(x, y, pixel);
                }
            }
        }

        return result;
    }

    /**
     * Scales each channel, alpha included, by the matching channel of color over 255: 255 keeps
     * it, 0 zeroes it, 128 about halves it. The cast truncates.
     */
    public static Bitmap mutiplyColor(Bitmap bm, int color) {
        // A mutable ARGB_8888 copy allows setPixel and leaves bm unchanged.
        Bitmap result = bm.copy(Bitmap.Config.ARGB_8888, true);

        int a = (color >> 24) & 0xff;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {

                int cor = result.getPixel(x, y);

                int aPixel = (cor >> 24) & 0xff;
                int rPixel = (cor >> 16) & 0xff;
                int gPixel = (cor >> 8) & 0xff;
                int bPixel = cor & 0xff;

                int rFinal = (int) ((r / 255f) * rPixel);
                int gFinal = (int) ((g / 255f) * gPixel);
                int bFinal = (int) ((b / 255f) * bPixel);
                int aFinal = (int) ((a / 255f) * aPixel);

                if (rFinal > 255)
                    rFinal = 255;
                if (gFinal > 255)
                    gFinal = 255;
                if (bFinal > 255)
                    bFinal = 255;
                if (aFinal > 255)
                    aFinal = 255;

                cor = 0;
                cor += bFinal;
                cor += (gFinal << 8);
                cor += (rFinal << 16);
                cor += (aFinal << 24);

                result.setPixel(x, y, cor);
            }
        }

        return result;
    }
}
