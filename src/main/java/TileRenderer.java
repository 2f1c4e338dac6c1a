/*
 * Sprites are working copies of template rows in links: addSprite resets a copy and placeSprite
 * moves it. At draw time, a sprite's animation id selects a route, the route names a type row, and
 * the frame index picks a cell of that type's image sheet. load fetches images per screen and
 * clear drops them all. Until load has run for the owning screen, drawSprite returns without
 * drawing. drawLayer reuses one sprite slot and stamps it across the layerData grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws sprites and tile layers from Traffic's tables. A sprite's animation picks a route,
 * {{animation id, type}, {frames}}; the type row gives the image, its columns and rows and the
 * frame size ([0], [4], [5], [7], [8]) and the screen that loads it ([9]).
 */
public class TileRenderer {
    /**
     * One instance per sprite, copied from its template by addSprite: [4] frame, [5] x, [6] y.
     */
    public int[][] sprites;
    public int[][] sizes;
    /**
     * Frame numbers of the selected layer sprite as [row][column]; negative draws nothing.
     */
    public int[][] layerData;
    private int[][] links;
    private int[][][] routes;
    private Image[] images = new Image[16];
    private int originX;
    private int originY;
    private int layerSprite;

    public TileRenderer(int[][] types, int[][] links, int[][][] routes) {
        sizes = types;
        this.links = links;
        this.routes = routes;
        sprites = new int[links.length][];
    }

    public void load(int screen) {
        for (int i = 0; i < sizes.length; i++) {
            // An image slot shared by several types is loaded once; a missing or unreadable png
            // leaves the slot null.
            if (sizes[i][9] == screen && images[sizes[i][0]] == null) {
                try {
                    images[sizes[i][0]] = Image.createImage("/images/" + sizes[i][0] + ".png");
                }
                catch (Exception exception) {
                }
            }
        }
    }

    public void clear() {
        images = new Image[16];
        sprites = new int[links.length][];
    }

    public int addSprite(int sprite) {
        // The array is allocated once per slot and then overwritten in place, so any holder of
        // sprites[k] sees the reset.
        if (sprites[sprite] == null) {
            sprites[sprite] = new int[links[sprite].length];
        }
        System.arraycopy(links[sprite], 0, sprites[sprite], 0, links[sprite].length);
        return sprite;
    }

    public void placeSprite(int k, int x, int y) {
        sprites[k][5] = x;
        sprites[k][6] = y;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * The route of sprite k's animation, or null when none matches.
     */
    private int[][] findRoute(int k) {
        for (int i = 0; i < routes.length; i++) {
            if (routes[i][0][0] == sprites[k][1]) {
                return routes[i];
            }
        }
        return null;
    }

    /**
     * Draws the sprite's frame alone, clipped to it; the clip is left set.
     */
    public void drawSprite(Graphics g, int k) {
        int[][] route = findRoute(k);
        if (route == null) {
            return;
        }
        int[] type = sizes[route[0][1]];
        Image image = images[type[0]];
        if (image == null) {
            return;
        }
        int frame = route[1][sprites[k][4]];
        int x = sprites[k][5] + originX;
        int y = sprites[k][6] + originY;
        g.setClip(x, y, type[7], type[8]);
        // The whole sheet is shifted so the wanted cell lands on (x, y). With 4 columns and 16×16
        // frames, frame 6 is column 2, row 1, so the sheet is drawn from (x - 32, y - 16) and the
        // clip hides everything else.
        g.drawImage(image, x - frame % type[4] * type[7], y - frame / type[4] * type[8], Graphics.TOP | Graphics.LEFT);
    }

    public void selectLayer(int sprite) {
        layerSprite = sprite;
    }

    public void drawLayer(Graphics g, int x, int y) {
        // The layer sprite is reset to its template on each call, so its animation comes from
        // links; only the frame and position change per tile.
        int k = addSprite(layerSprite);
        int[][] route = findRoute(k);
        int[] type = sizes[route[0][1]];
        for (int row = 0; row < layerData.length; row++) {
            for (int column = 0; column < layerData[row].length; column++) {
                if (layerData[row][column] > -1) {
                    sprites[k][4] = layerData[row][column];
                    // Tiles are laid on a grid of the frame size from (x, y): with 16×16 frames,
                    // row 2, column 3 goes to (x + 48, y + 32).
                    placeSprite(k, x + column * type[7], y + row * type[8]);
                    drawSprite(g, k);
                }
            }
        }
    }
}
