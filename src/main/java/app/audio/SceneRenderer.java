/*
 * Builds and draws an M3G scene in one of three modes: a garage view (mode 0), a race view (mode
 * 1) or a single-car view (mode 2). init must run first, because it stores the midlet and screen
 * size and allocates the slot tables. configure then builds the chosen mode, loading cars into the
 * shared nodes array: slots 0, 1, 8 and 9 hold car roots, 2 to 5 digit markers, and 6, 7, 10 and
 * 11 flame meshes, with each car's offsets kept in nodeOffsets. Callers move and rotate slots by
 * index, where -1 means the camera, and paint renders each frame. resetScene and release drop the
 * scene references.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

import unnamed.GameMidlet;

public final class SceneRenderer
{
    /**
     * Shared scratch transform used by paint and overlaps so neither allocates per call; being
     * static, it is shared by every instance.
     */
    private static Transform scratchTransform = new Transform();
    
    /**
     * Fixed-point form of 39.37; inchesToMetres divides track coordinates by it.
     */
    private static final int fixedScale	= FixedMath.floatToFixed(39.37F);
    
    /**
     * User IDs of alternative meshes on a car model; applyVariant shows at most one per group,
     * with group A driven by bit field 0, B by field 1, C by field 2 and D by field 3.
     */
    private static final int idGroupA[] =
    {
	2000, 2001, 2002, 2003
    };
    private static final int idGroupB[] =
    {
	2004, 2005, 2006, 2007
    };
    private static final int idGroupC[] =
    {
	2008, 2009, 2010, 2011
    };
    
    private static final int idGroupD[] =
    {
	2012, 2013, 2014, 2015
    };
    
    /**
     * Colour pairs indexed by background number; both colours feed Text.createGradient, and the
     * first also becomes skyColor.
     */
    private final int palettes[][] =	{
	{ 0x4A8FD8, 0xBFDDF5 }, { 0x6FA3D0, 0xF2D9A6 }, { 0x3B2F5C, 0xE5875A }, { 0x0A0F2A, 0x2B3A66 }
    };
    /**
     * Indexed by area id minus 1, so only area ids 1 and 2 are valid; the chosen value fills the
     * ground below the backdrop.
     */
    private final int fogColors[] =
    {
	0x525252, 0x4F562E
    };
    private Camera camera;
    private Graphics3D renderer3D;
    private World world;
    private Group trackGroup;
    private Transform tmpInverse;
    private GameMidlet midlet;
    private Image backImage;
    /**
     * Twelve slots, allocated in init: car roots at 0, 1, 8 and 9, digit markers at 2 to 5, flames
     * at 6, 7, 10 and 11.
     */
    private Node nodes[];
    /**
     * Track meshes in the order of the track file, found again through user ID 9000 plus their
     * index.
     */
    private Mesh segments[];
    private Image2D rivalPaint;
    /**
     * Current flame frame, 0 or 1; entry 0 is shared by slots 6 and 10, entry 1 by slots 7 and 11.
     */
    private int frameIndex[];
    private Image2D flameImages[];
    private Group distanceObjects[];
    /**
     * Sixteen floats, which are four homogeneous points, used by overlaps; pointBuf holds one
     * point for isOutsideView.
     */
    private float vertexBuf[];
    private float pointBuf[];
    /**
     * Per-slot copies of offsetBuf, made when a car is loaded or duplicated.
     */
    private int nodeOffsets[][];
    /**
     * Filled once from /dimensions.dat by the constructor; every car slot receives a copy of these
     * same three values.
     */
    private int offsetBuf[]	= new int[3];
    /**
     * Degrees added to baseFov by zoom.
     */
    private float zoomSteps;
    private float baseFov;
    private float nearPlane;
    private float farPlane;
    private float aspect;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Left edge where the backdrop tiling starts in paint; a positive value is pulled back in
     * steps of 128 until it is zero or below.
     */
    private int scrollX;
    /**
     * Top of the backdrop image, recomputed by setStage.
     */
    private int hudY;
    private int skyColor;
    private int groundColor;
    private int sideIndex;
    private int frontIndex;
    /**
     * -1 when configure got an unknown type, otherwise 0, 1 or 2 as set by configure.
     */
    private int mode;
    private int stage;
    private int trackLength;
    private int animTime;
    
    public SceneRenderer()
    {
	// Read here so offsetBuf is ready before any car is loaded.
	loadOffsets(offsetBuf);
    }
    
    private static int inchesToMetres(int a)
    {
	return FixedMath.divFixed(a, fixedScale);
    }
    
    /**
     * Must run before configure, because the slot tables are created here; the static screen size
     * is also used by paint to restore the full clip.
     */
    public final void init(GameMidlet gameMIDlet, int screenW, int screenH)
    {
	midlet		= gameMIDlet;
	viewW		= screenW;
	viewH		= screenH;
	screenWidth	= screenW;
	screenHeight	= screenH;
	tmpInverse	= new Transform();
	nodes		= new Node[12];
	nodeOffsets	= new int[12][];
	scrollX	= 0;
	groundColor	= 0;
    }
    
    /**
     * Records the car id as the front or side car, then loads it into slot 0 or slot 1.
     */
    private void spawnNode(boolean isFront, int i, int upgrade, int slot)
    {
	if(isFront)
	    frontIndex	= i;
	else
	    sideIndex	= i;
	loadVehicle(isFront ? 0 : 1, i, upgrade, slot);
    }
    
    /**
     * Swaps the car in slot 0 or 1 for car i, using that car's saved parts and paint.
     */
    public final void replaceNode(boolean isFront, int i)
    {
	int index = isFront ? 0 : 1;
	
	// In the garage the upside-down copy (user ID 5004) is removed first; slot 0 gets a new copy
	// once the car is reloaded.
	if(mode == 0)
	{
	    Group group = (Group) nodes[index];
	    Object3D obj = group.find(5004);
	    if(obj != null)
		group.removeChild((Node) obj);
	}
	
	// The old root leaves the world before the new car is built, so the world never holds both.
	world.removeChild(nodes[index]);
	nodes[index] = null;
	
	spawnNode(isFront, i, midlet.saveData.getUpgrade(i), midlet.saveData.getPaint(i));
	
	if(mode == 0)
	{
	    // The copy is always re-added on slot 0, whichever slot was replaced.
	    nodes[0].setTranslation(0.0F, 0.0F, 0.0F);
	    addReflection();
	}
	else
	    if(mode == 2)
		((Transformable) getDescendant(nodes[0], 0)).setOrientation(22.0F, 4096.0F, 0.0F, 0.0F);
	
	world.addChild(nodes[index]);
    }
    
    /**
     * Stores the viewport and then builds the mode chosen by type; for type 1 the six ints are
     * passed on to initScene as the player and rival car id, parts and paint. A null image keeps
     * the current backImage, which initWorld uses as the world background. Any other type builds
     * nothing and leaves mode at -1.
     */
    public final void configure(int type, int w, int h, int screenw, int screenh, int headlightColor, int groundColor, int tailColor, int skyColor, int speed, int timeOfDay, Image image)
    {
	viewX	= w;
	viewY	= h;
	viewW	= screenw;
	viewH	= screenh;
	
	if(image != null)
	    backImage	= image;
	
	switch(type)
	{
	default:
	    break;

	case 1:
	    initScene(headlightColor, groundColor, tailColor, skyColor, speed, timeOfDay);
	    mode	= 1;
	    return;

	case 2:
	    initWorld(headlightColor, groundColor, tailColor);
	    mode	= 2;
	    return;

	case 0:
	    initGarageScene();
	    mode	= 0;
	    return;
	}
	mode	= -1;
    }
    
    /**
     * For each group, only the mesh whose position in the group equals that group's field of id,
     * as returned by GameScreen.extractBits(id, n), is enabled. For example, field 0 equal to 2
     * shows 2002 and hides 2000, 2001 and 2003. A field value outside 0 to 3 hides the whole
     * group. Each lookup is repeated under the copy with user ID 5004, because find returns only
     * one match. Anything found under these IDs must be a Mesh, or the cast throws.
     */
    public final void applyVariant(int nodeIndex, int id)
    {
	Object3D logoObj = nodes[nodeIndex].find(5004);
	int i = 0;
	do
	{
	    if(i >= idGroupA.length)
		break;
	    Node obj;
	    if((obj = (Mesh) nodes[nodeIndex].find(idGroupA[i])) != null)
		obj.setRenderingEnable(i == GameScreen.extractBits(id, 0));
	    if(logoObj != null && (obj = (Mesh) logoObj.find(idGroupA[i])) != null)
		obj.setRenderingEnable(i == GameScreen.extractBits(id, 0));
	    i++;
	} while(true);
	
	// For groups A and D a field of 0 also hides mesh 0, so 0 means none is shown; groups B and C
	// show their first mesh for 0.
	if(GameScreen.extractBits(id, 0) == 0)
	{
            Node obj;
	    if((obj = (Mesh) nodes[nodeIndex].find(idGroupA[0])) != null)
		obj.setRenderingEnable(false);
	    if(logoObj != null && (obj = (Mesh) logoObj.find(idGroupA[0])) != null)
		obj.setRenderingEnable(false);
	}

	for(int j = 0; j < idGroupD.length; j++)
	{
            Node obj;
	    if((obj = (Mesh) nodes[nodeIndex].find(idGroupD[j])) != null)
		obj.setRenderingEnable(j == GameScreen.extractBits(id, 3));
	    if(logoObj != null && (obj = (Mesh) logoObj.find(idGroupD[j])) != null)
		obj.setRenderingEnable(j == GameScreen.extractBits(id, 3));
	}
	if(GameScreen.extractBits(id, 3) == 0)
	{
	    Node obj;
            if((obj = (Mesh) nodes[nodeIndex].find(idGroupD[0])) != null)
		obj.setRenderingEnable(false);
	    if(logoObj != null && (obj = (Mesh) logoObj.find(idGroupD[0])) != null)
		obj.setRenderingEnable(false);
	}
	
	for(int j = 0; j < idGroupB.length; j++)
	{
            Node obj;
	    if((obj = (Mesh) nodes[nodeIndex].find(idGroupB[j])) != null)
		obj.setRenderingEnable(j == GameScreen.extractBits(id, 1));
	    if(logoObj != null && (obj = (Mesh) logoObj.find(idGroupB[j])) != null)
		obj.setRenderingEnable(j == GameScreen.extractBits(id, 1));
	}
	
	for(int j = 0; j < idGroupC.length; j++)
        {
            Node obj;
	    if((obj = (Mesh) nodes[nodeIndex].find(idGroupC[j])) != null)
		obj.setRenderingEnable(j == GameScreen.extractBits(id, 2));
	    if(logoObj != null && (obj = (Mesh) logoObj.find(idGroupC[j])) != null)
		obj.setRenderingEnable(j == GameScreen.extractBits(id, 2));
	}
    }
    
    public final void setSegmentVisible(int index, boolean visible)
    {
	// Indices outside the segment table are ignored.
	if(index < segments.length && index >= 0)
	    segments[index].setRenderingEnable(visible);
    }
    
    /**
     * Builds the race backdrop: a 128 by 128 gradient in the palette colours with a city
     * silhouette for area 1 or a forest one otherwise. Backgrounds 0 and 1 also get a cloud layer
     * drawn from y 32. Any failure leaves backImage as it was, though the colours may already have
     * changed.
     */
    public final void loadBackground(int background)
    {
	try
	{
	    // The alpha byte is forced to opaque so the sky fill in paint is not translucent.
	    skyColor	= 0xff000000 | palettes[background][0];
	    groundColor	= fogColors[midlet.getAreaId() - 1];
	    Image urban;
	    if(midlet.getAreaId() == 1)
		urban = Text.loadImage("/city.png");
	    else
		urban = Text.loadImage("/forest.png");
	    
	    int backW = urban.getWidth();
	    int h = urban.getHeight();
	    int pixs[] = new int[backW * h];
	    urban.getRGB(pixs, 0, backW, 0, 0, backW, h);
	    backImage	= Text.createGradient(128, 128, palettes[background][0], palettes[background][1], pixs, backW, h, true);
	    DataInputStream dis;
	    if(background == 0 || background == 1)
	    {
		// Cloud file layout: width and height as shorts, then one ARGB int per pixel, row by row;
		// drawRGB keeps their alpha.
		dis			= new DataInputStream(Text.openStream("/clouds.dat"));
		short cloudsW	= dis.readShort();
		short cloudsH	= dis.readShort();
		int cloudsPixs[] = new int[cloudsW * cloudsH];
		for(int i = 0; i < cloudsPixs.length; i++)
		    cloudsPixs[i]	= dis.readInt();
		
		backImage.getGraphics().drawRGB(cloudsPixs, 0, cloudsW, 0, 32, cloudsW, cloudsH, true);
	    }
	}
	catch(Exception exception) { }
    }
    
    public final int[] getNodeOffset(int index) 
    {
	// Returns the stored array itself, so a caller that changes it changes the slot's offsets.
	return nodeOffsets[index];
    }
    
    /**
     * Converts the fixed-point coordinates to floats; index -1 moves the camera, and any other
     * value moves that slot.
     */
    public final void setPosition(int index, int x, int y, int z)
    {
	float fX	= FixedMath.toFloat(x);
	float fY	= FixedMath.toFloat(y);
	float fZ	= FixedMath.toFloat(z);
	
	if(index == -1)
	    camera.setTranslation(fX, fY, fZ);
	else
	    nodes[index].setTranslation(fX, fY, fZ);
    }
    
    /**
     * Sets an absolute orientation. For the camera, only a yaw (non-zero Y axis) moves the
     * backdrop: scrollX is -1.4222223 times the angle, so 45 degrees gives -64 and -45 gives 64,
     * which is pulled back to -64. For car slots each axis goes to its own level of the car
     * hierarchy: X to level 2, Y to level 0, and anything else to level 1. Because setOrientation
     * replaces rather than adds, this lets pitch, yaw and roll coexist.
     */
    public final void setRotation(int index, int angle, int rotX, int rotY, int rotZ)
    {
	float fAngle	= FixedMath.toFloat(angle);
	float fRotX	= FixedMath.toFloat(rotX);
	float fRotY	= FixedMath.toFloat(rotY);
	float fRotZ	= FixedMath.toFloat(rotZ);
	
	if(index == -1)
	{
	    if(fRotY != 0.0F)
	    {
                scrollX	= (int)(-1.4222223F * fAngle);
		if(scrollX > 0)
		    while(scrollX > 0)
			scrollX	-= 0x80;
	    }
	    camera.setOrientation(fAngle, fRotX, fRotY, fRotZ);
	    return;
	}
	if(index == 0 || index == 1 || index == 8 || index == 9)
	{
	    Transformable body;
	    if(fRotX != 0.0F)
		body = getDescendant(nodes[index], 2);
	    else
		if(fRotY != 0.0F)
		    body = getDescendant(nodes[index], 0);
	    else
		body = getDescendant(nodes[index], 1);
	    
	    body.setOrientation(fAngle, fRotX, fRotY, fRotZ);
	}
	else
	    nodes[index].setOrientation(fAngle, fRotX, fRotY, fRotZ);
    }

    /**
     * Adds a rotation with postRotate; for car slots it turns the root itself rather than the
     * per-axis levels that setRotation uses, and camera yaw updates scrollX the same way.
     */
    public final void rotateBy(int index, int angle, int rotX, int rotY, int rotZ)
    {
	float fAngle	= FixedMath.toFloat(angle);
	float fRotX	= FixedMath.toFloat(rotX);
	float fRotY	= FixedMath.toFloat(rotY);
	float fRotZ	= FixedMath.toFloat(rotZ);
	
	if(index == -1)
	{
	    if(fRotY != 0.0F)
	    {
		scrollX	= (int)(-1.4222223F * fAngle);
		if(scrollX > 0)
		    while(scrollX > 0)
			scrollX	-= 0x80;
	    }
            
	    camera.postRotate(fAngle, fRotX, fRotY, fRotZ);
	    return;
	}
	
	nodes[index].postRotate(fAngle, fRotX, fRotY, fRotZ);
    }
    
    public final void setNodeVisible(int index, boolean flag)
    {
	// Indices past the table and empty slots are ignored.
	if(index < nodes.length && nodes[index] != null)
	{
	    nodes[index].setRenderingEnable(flag);
	    return;
	}
    }
    
    private void advanceAnimation()
    {
	// World time advances a fixed 25 per painted race frame, whatever the real elapsed time; all
	// distance objects are animated with it.
	animTime += 25;
	for(int i = 0; i < distanceObjects.length; i++)
            distanceObjects[i].animate(animTime);
    }
    
    /**
     * Draws into the viewport clip and restores the full-screen clip at the end. In race mode, a
     * first bind clears the 3D target, then the 2D backdrop is painted: sky above the image's
     * bottom edge, ground below it, and the image tiled from scrollX. The world is then drawn with
     * setCamera and render(world, null), which renders it as a node without clearing, so the
     * backdrop stays visible. Other modes use render(world), which clears with the world's
     * Background.
     */
    public final void paint(Graphics g)
    {
	g.setClip(viewX, viewY, viewW, viewH);
	
	if(mode == 1)
	{
	    try
	    {
		renderer3D.bindTarget(g, true, 0);
		renderer3D.clear(null);
	    }
	    catch(Exception exception) { }
	    finally
	    {
		renderer3D.releaseTarget();
	    }
	    if(backImage != null)
	    {
		int backX = scrollX;
		g.setColor(skyColor);
		g.fillRect(0, 0, viewW, hudY + backImage.getHeight());
		g.setColor(groundColor);
		g.fillRect(0, hudY + backImage.getHeight(), viewW, viewH);
		for(; backX < viewW; backX += backImage.getWidth())
		    g.drawImage(backImage, backX, hudY, Graphics.LEFT | Graphics.TOP);

	    }
	    
	    advanceAnimation();
	    
	}
	try
	{
	    renderer3D.bindTarget(g, true, 0);
	    if(mode == 1)
	    {
		Transform tra = scratchTransform;
		Camera cam;
		((Transformable) (cam = world.getActiveCamera())).getCompositeTransform(tra);
		renderer3D.setCamera(cam, tra);
		renderer3D.render(world, null);
	    }
	    else
		renderer3D.render(world);
	    
	}
	catch(Exception exception) { }
	finally
	{
	    renderer3D.releaseTarget();
	}
	g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Drops every scene reference; init and configure must run again before the renderer is used.
     */
    public final void release()
    {
        camera		=    null;
        renderer3D	=    null;
        world		=    null;
        tmpInverse	=    null;
        midlet		=    null;
        nodes		=    null;
        segments	=    null;
        nodeOffsets	=    null;
        vertexBuf	=    null;
        pointBuf	=    null;
        rivalPaint	=    null;
        trackGroup	=    null;
        backImage	=    null;
        vertexBuf	=    null;
        pointBuf	=    null;
        frameIndex	=    null;
        flameImages =    null;
        distanceObjects =    null;
        offsetBuf	=    null;
	System.gc();
    }
    
    /**
     * Step 0 strips garage extras from the car root and step 1 strips race decorations, the digit
     * markers and race-only references. Every step, including values with no case such as 2 from
     * initWorld, then detaches slot 0, clears every other slot, zeroes the three orientation
     * levels of slot 0 and drops the camera and buffers. Only slot 0's car survives for the next
     * configure.
     */
    public final void resetScene(int step)
    {
	Group root0 = (Group) nodes[0];
	switch(step)
	{
        case 0:
        {
            Object obj;
            if((obj = root0.find(5005)) != null)
                root0.removeChild((Node) obj);

            if((obj = root0.find(5004)) != null)
                root0.removeChild((Node) obj);

            nodes[0].setTranslation(0.0F, 0.0F, 0.0F);
            System.gc();
            break;
        }
	case 1:
        {
            Object obj;
            // Under the race setup, ID 5002 sits on level 2 of slot 0, so it is removed from that
            // group.
            if((obj = root0.find(5002)) != null)
                getDescendant(nodes[0], 2).removeChild((Node) obj);

            if((obj = root0.find(5007)) != null)
                root0.removeChild((Node) obj);

            if((obj = (Group) nodes[1]) != null)
            {
                Object objLogo;
                if((objLogo = ((Object3D) obj).find(5003)) != null)
                    ((Group) obj).removeChild((Node) objLogo);

                if((objLogo = ((Object3D) obj).find(5008)) != null)
                    ((Group) obj).removeChild((Node) objLogo);
            }
            if((obj = (Group) nodes[8]) != null)
            {
                Object objLogo;
                if((objLogo = ((Object3D) obj).find(5002)) != null)
                    ((Group) obj).removeChild((Node) objLogo);

                if((objLogo = ((Object3D) obj).find(5007)) != null)
                    ((Group) obj).removeChild((Node) objLogo);
            }
            // Slot 9 is a duplicate of slot 1, so it carries its own copy of the rival's child
            // with ID 5003.
            if((obj = (Group) nodes[9]) != null)
            {
                Object objLogo;
                if((objLogo = ((Object3D) obj).find(5003)) != null)
                    ((Group) obj).removeChild((Node) objLogo);

                if((objLogo = ((Object3D) obj).find(5008)) != null)
                    ((Group) obj).removeChild((Node) objLogo);
            }
            
            // Digit markers may hang under slot 1 or slot 9 (see setLaneVisible); each is detached
            // from whichever parent holds it.
            for(int i = 0; i < 4; i++)
            {
                if(nodes[2 + i] != null && nodes[2 + i].getParent() != null)
                    ((Group) nodes[2 + i].getParent()).removeChild(nodes[2 + i]);
            }
            
            backImage	=   null;
            distanceObjects =   null;
            trackGroup  =   null;
            world       =   null;
            
            resetVisibility();
            System.gc();
            break;
        }
	}
	
	Object obj;
	// A node can have only one parent, so slot 0 must leave the old world before it can join the
	// next one.
	if((obj = (Group) nodes[0].getParent()) != null)
	    ((Group) obj).removeChild(nodes[0]);
	
	for(int i = 0; i < nodes.length; i++)
	{
	    if(i == 0)
		continue;
	    nodes[i] = null;
	}
	
	// A zero angle gives an identity rotation, so these three calls clear the X, Y and Z levels
	// that setRotation uses.
	setRotation(0, 0, 4096, 0, 0);
	setRotation(0, 0, 0, 4096, 0);
	setRotation(0, 0, 0, 0, 4096);
	camera          =   null;
	renderer3D      =   null;
	world           =   null;
	segments	=   null;
	vertexBuf       =   null;
	pointBuf	=   null;
	rivalPaint	=   null;
	distanceObjects	=   null;
	frameIndex      =   null;
	flameImages     =   null;
	System.gc();
    }
    
    public final void resetVisibility()
    {
	if(nodes[0] != null)
	    nodes[0].setRenderingEnable(true);
	if(nodes[1] != null)
	    nodes[1].setRenderingEnable(true);
	zoomSteps = 0.0F;
    }
    
    /**
     * a.transform holds four points as sixteen fixed-point values (x, y, z, w each) in a's local
     * space. They are moved into b's local frame and each quad edge is tested against b's
     * footprint of plus or minus wheelX/2 by plus or minus wheelZ/2 on x and z. A pair of outcodes
     * with no shared outside bit counts as overlap: 8 and 4 (left and right) gives true, while 8
     * and 10 share bit 8 and give false. This needs vertexBuf, which only initScene allocates.
     */
    public final boolean overlaps(KartRacer a, KartRacer b)
    {
	Transform transform = scratchTransform;
	float halfWidth = FixedMath.toFloat(b.wheelX) / 2.0F;
	float minX  =   -halfWidth;
	float halfDepth = FixedMath.toFloat(b.wheelZ) / 2.0F;
	float minZ  =   -halfDepth;
	int vert[]	= a.transform;
	for(int i = 0; i < vert.length; i++)
	    vertexBuf[i]    = FixedMath.toFloat(vert[i]);
	
	nodes[a.objectId].getTransformTo(nodes[b.objectId], transform);
	transform.transform(vertexBuf);
	
	// test each edge of the transformed quad against b's footprint
	for(int vi = 0; vi < 4; vi++)
	{
	    float x1    =   vertexBuf[0 + vi * 4];
	    float z1    =   vertexBuf[2 + vi * 4];
	    // The modulo closes the quad: for vi 3 the index 16 wraps to 0, back to the first point.
	    float x2    =   vertexBuf[(0 + (vi + 1) * 4) % vertexBuf.length];
	    float z2    =   vertexBuf[(2 + (vi + 1) * 4) % vertexBuf.length];
	    
	    int code1   =   computeOutcode(x1, z1, minX, halfWidth, minZ, halfDepth);
	    int code2   =   computeOutcode(x2, z2, minX, halfWidth, minZ, halfDepth);
	    
	    if(code1 == 0 && code2 == 0)
		return true;
	    if((code1 & code2) == 0)
		return true;
	}
	return false;
    }
    
    /**
     * Maps the world point (posX, 0, posY), with posY used as z, into a's local frame through the
     * inverse of a's composite transform. Returns true when the local x is negative, so a car at
     * the origin with no rotation reports true for any point with x below zero.
     */
    public final boolean isOutsideView(KartRacer a, int posX, int posY)
    {
	pointBuf[0] = pointBuf[1] = pointBuf[2] = 0.0F;
	pointBuf[3] = 1.0F;
	
	nodes[a.objectId].getCompositeTransform(tmpInverse);
	
	tmpInverse.transform(pointBuf);
	
	tmpInverse.invert();
	pointBuf[0] = FixedMath.toFloat(posX);
	pointBuf[1] = 0.0F;
	pointBuf[2] = FixedMath.toFloat(posY);
	pointBuf[3] = 1.0F;
	tmpInverse.transform(pointBuf);
	
	if(pointBuf[0] < 0.0F)
	    return true;

	return false;
    }
    
    public final void setPaint(int index, int id, int colors)
    {
	// Builds a recoloured texture for car id and puts it on the slot's painted mesh.
	setMeshTexture(index, createPaintImage(id, colors));
    }
    
    public final void setRivalPaint(int col[])
    {
	// The previous image is dropped and collected before the new one is built, so both never exist
	// at once. The new image is made for sideIndex from col[0] only, and is applied later by
	// showRivalPaint.
	rivalPaint  =   null;
	System.gc();
	rivalPaint  =   createPaintImage(sideIndex, col[0]);
    }
    
    public final void showRivalPaint()
    {
	if(rivalPaint != null)
	    setMeshTexture(1, rivalPaint);
    }
    
    /**
     * Detaches all four digit markers, then attaches marker laneIndex (0 to 3) to slot 9 when
     * active, or to slot 1 otherwise; -1 leaves all of them hidden.
     */
    public final void setLaneVisible(int laneIndex, boolean active)
    {
	for(int i = 0; i < 4; i++)
	{
	    if(nodes[2 + i].getParent() != null)
		((Group) nodes[2 + i].getParent()).removeChild(nodes[2 + i]);
	}
	if(laneIndex == -1)
	    return;
	((Group) nodes[active ? 9 : 1]).addChild(nodes[2 + laneIndex]);
    }
    
    /**
     * While active, each call widens the field of view by one degree, up to 3 extra degrees when
     * shorter and 10.5 otherwise, and jolts the camera sideways. When not active, each call
     * narrows it by one degree back to baseFov.
     */
    public final void zoom(boolean active, boolean shorter)
    {
	if(active)
	{
	    if(shorter)
            {
		if((zoomSteps += 1.0F) > 3.0F)
                    zoomSteps	= 3.0F;
            }
            else
            {
                if((zoomSteps += 1.0F) > 10.5F)
                    zoomSteps	= 10.5F;
            }
	    camera.setPerspective(baseFov + zoomSteps, aspect, nearPlane, farPlane);
	    // nextInt() % 2 is -1, 0 or 1, so the sign is -1 only for 1; the float remainder by 0.1
	    // lies strictly between -0.1 and 0.1. translate adds to the current position, so the
	    // offsets build up until the camera is placed again.
	    int shake = Text.random.nextInt() % 2 != 1 ? 1 : -1;
	    camera.translate((Text.random.nextInt() % 0.1F) * (float)shake, 0.0F, 0.0F);
	}
	else
	{
	    if((zoomSteps -= 1.0F) < 0.0F)
		zoomSteps = 0.0F;
	    camera.setPerspective(baseFov + zoomSteps, aspect, nearPlane, farPlane);
	}
    }
    
    /**
     * Lays a flat red quad across the road. The untextured quad spans -0.5 to 0.5, so scaling x by
     * x2 - x1 makes it exactly that wide; it is centred between the pulled-in ends, is 0.4 deep,
     * sits at z y2 and is raised 0.01 above y1. Errors are swallowed and no marker is added.
     */
    public final void addRoadMarker(int x1, int x2, int y1, int y2)
    {
	Mesh flag = null;
	try
	{
	    x1	+= 0x2000;
	    x2	-= 0x2000;
	    flag = createTexturedMesh(null, false, false);
	    flag.getVertexBuffer().setDefaultColor(0xFF9E0606);
	    flag.setScale(FixedMath.toFloat(x2 - x1), 1.0F, 0.4F);
	    flag.setTranslation((FixedMath.toFloat(x1) + FixedMath.toFloat(x2 - x1) / 2.0F), 0.01F + FixedMath.toFloat(y1), FixedMath.toFloat(y2));
	    world.addChild(flag);
	}
	catch(Exception exception) { }
    }
    
    /**
     * Maps a car slot to its flame: 0 to 6, 1 to 7, 8 to 10 and 9 to 11; other indices are
     * ignored.
     */
    public final void setFlameVisible(int index, boolean visible)
    {
	if(index == 0)
	    nodes[6].setRenderingEnable(visible);
	else
	    if(index == 1)
		nodes[7].setRenderingEnable(visible);
	else
	    if(index == 8)
		nodes[10].setRenderingEnable(visible);
	else
	    if(index == 9)
		nodes[11].setRenderingEnable(visible);
    }

    /**
     * Flips the slot's flame between the two images; slots 0 and 8 share one counter and slots 1
     * and 9 the other, so calls for both members of a pair each advance the same counter.
     */
    public final void cycleFlameTexture(int index)
    {
        if(index == 0)
        {
            frameIndex[0]   = (frameIndex[0] + 1) % 2;
            ((Mesh) nodes[6]).getAppearance(0).getTexture(0).setImage(flameImages[frameIndex[0]]);
        }
        else
            if(index == 1)
            {
                frameIndex[1]   = (frameIndex[1] + 1) % 2;
                ((Mesh) nodes[7]).getAppearance(0).getTexture(0).setImage(flameImages[frameIndex[1]]);
            }
        else
            if(index == 8)
            {
                frameIndex[0]   = (frameIndex[0] + 1) % 2;
                ((Mesh) nodes[10]).getAppearance(0).getTexture(0).setImage(flameImages[frameIndex[0]]);
            }
        else
            if(index == 9)
            {
                frameIndex[1]   = (frameIndex[1] + 1) % 2;
                ((Mesh) nodes[11]).getAppearance(0).getTexture(0).setImage(flameImages[frameIndex[1]]);
            }
    }
    
    /**
     * Race setup, in order: buffers, world and track, camera, ambient light, player in slot 0 with
     * a flat translucent quad (ID 5002) on level 2, the rival in slot 1 when carCount is above 0,
     * flames, the race type 5 cars, flame placement, then digit markers. An exception skips the
     * remaining steps silently. The projection and stage 0 are applied last, after the camera
     * exists.
     */
    private void initScene(int playerId, int playerUpgrade, int playerSlot, int rivalId, int rivalUpgrade, int rivalSlot)
    {
	vertexBuf   = new float[16];
	pointBuf    = new float[4];

	scrollX	    = 0;
	renderer3D  = Graphics3D.getInstance();
	zoomSteps   = 0.0F;
	try
	{
	    world   = new World();
	    loadTrack(midlet.getAreaId(), midlet.getTrackId());
	    camera  = new Camera();
	    world.addChild(camera);
	    world.setActiveCamera(camera);

	    Light sun = new Light();
	    sun.setMode(Light.AMBIENT);
	    sun.setColor(0x4F4F4F);
	    world.addChild(sun);

	    spawnNode(true, playerId, playerUpgrade, playerSlot);
	    nodes[0].setRenderingEnable(true);

	    Group vehicle0;
	    vehicle0    =   getDescendant(nodes[0], 2);
	    vehicle0.setTranslation(0.0F, 0.0F, 0.0F);
	    world.addChild(nodes[0]);

	    Mesh playerLogo = createColorMesh(true);
	    ((Transformable) playerLogo).setScale(1.75F, 1.0F, 4.4F);
	    ((Transformable) playerLogo).setTranslation(0.0F, 0.1F, -0.2F);
            ((Transformable) playerLogo).setOrientation(0, 0, 0, 0);
	    ((Object3D) playerLogo).setUserID(5002);
	    vehicle0.addChild(playerLogo);
	    if(midlet.carCount > 0)
            {
                sideIndex = rivalId;
                spawnNode(false, rivalId, rivalUpgrade, rivalSlot);

                Group vehicle1;
                vehicle1    = (Group) nodes[1];
                vehicle1.setRenderingEnable(true);
                Mesh rivalLogo  =   createColorMesh(true);
                ((Transformable) rivalLogo).setScale(1.75F, 1.0F, 4.4F);
                ((Transformable) rivalLogo).translate(0.0F, 0.1F, -0.2F);

                ((Object3D) rivalLogo).setUserID(5003);
                vehicle1.addChild(rivalLogo);
                world.addChild(vehicle1);
            }

            loadFlameMeshes();
            
            if(midlet.raceType == 5)
            {
                int replayCarId =   midlet.secondCarId;
                
                // Race type 5 adds car secondCarId in slot 8, with the same kind of flat quad on
                // its root.
                Group remoteRoot    = loadVehicle(8, replayCarId, midlet.saveData.getUpgrade(replayCarId), midlet.saveData.getPaint(replayCarId));
                Mesh remoteLogo  =   createColorMesh(true);
                ((Transformable) remoteLogo).setScale(1.75F, 1.0F, 4.4F);
                ((Transformable) remoteLogo).translate(0.0F, 0.1F, -0.2F);

                ((Object3D) remoteLogo).setUserID(5002);
                ((Group) remoteRoot).addChild(remoteLogo);
                world.addChild(remoteRoot);
                ((Group) nodes[8]).addChild(nodes[10]);
                // The flame's x is the first offset divided by fixed-point 4, y is fixed at 0.35,
                // and z is the negated third offset divided by 8192.
                nodes[10].setTranslation(FixedMath.toFloat(FixedMath.divFixed(nodeOffsets[8][0], FixedMath.toFixed(4))), 0.35F, FixedMath.toFloat(-FixedMath.divFixed(nodeOffsets[8][2], 8192)));

                // Slot 9 is a copy of slot 1 made before slot 1 receives its flame, so it carries
                // the rival's quad (5003) but no flame; it gets its own flame from slot 11 below.
                Group remoteRoot2 = (Group) ((Group) nodes[1]).duplicate();
                nodes[9]    =   remoteRoot2;

                // The copy bypasses loadVehicle, so its offsets are filled here by hand.
                nodeOffsets[9]	= new int[3];
                System.arraycopy(offsetBuf, 0, nodeOffsets[9], 0, 3);
                
                Mesh remoteLogo2  =   createColorMesh(true);
                ((Transformable) remoteLogo2).setScale(1.75F, 1.0F, 4.4F);
                ((Transformable) remoteLogo2).translate(0.0F, 0.1F, -0.2F);

                ((Object3D) remoteLogo2).setUserID(5002);
                world.addChild(remoteRoot2);
                getDescendant(remoteRoot2, 2).addChild(remoteLogo2);
                ((Transformable) getDescendant(remoteRoot2, 2)).setTranslation(0.0F, -0.0F, 0.0F);

                ((Group) nodes[9]).addChild(nodes[11]);
                nodes[11].setTranslation(FixedMath.toFloat(FixedMath.divFixed(nodeOffsets[9][0], FixedMath.toFixed(4))), 0.35F, FixedMath.toFloat(-FixedMath.divFixed(nodeOffsets[9][2], 8192)));

            }
            
            ((Group) nodes[0]).addChild(nodes[6]);
            // Player flame, placed from slot 0's offsets with the same formula.
            nodes[6].setTranslation(FixedMath.toFloat(FixedMath.divFixed(nodeOffsets[0][0], FixedMath.toFixed(4))), 0.35F, FixedMath.toFloat(-FixedMath.divFixed(nodeOffsets[0][2], 8192)));
            if(midlet.carCount > 0)
            {
                ((Group) nodes[1]).addChild(nodes[7]);
                nodes[7].setTranslation(FixedMath.toFloat(FixedMath.divFixed(nodeOffsets[1][0], FixedMath.toFixed(4))), 0.35F, FixedMath.toFloat(-FixedMath.divFixed(nodeOffsets[1][2], 8192)));
            }
            createDigitMeshes();
	}
        catch(Exception exception) { }
	nearPlane   = 1.0F;
	farPlane    = 1750.0F;
	updateAspect(viewW, viewH);
        setStage(0);
    }
    
    /**
     * Builds a 1 by 1 quad lying in the XZ plane at y 0: twelve byte vertices at x plus or minus
     * 10 and z from -10 to 10 in steps of 4, scaled by 0.05. They form a single strip of ten
     * triangles. With true it uses alpha blending and a colour with alpha 0x99; with false it uses
     * REPLACE and alpha 0xFF.
     */
    private static Mesh createColorMesh(boolean isOpaque)
    {
	CompositingMode compositingmode = new CompositingMode();
	if(isOpaque)
	    compositingmode.setBlending(CompositingMode.ALPHA);
	else
	    compositingmode.setBlending(CompositingMode.REPLACE);
	PolygonMode p = new PolygonMode();
	p.setCulling(PolygonMode.CULL_BACK);
	p.setWinding(PolygonMode.WINDING_CCW);
	p.setPerspectiveCorrectionEnable(false);
	Appearance a = new Appearance();
	a.setCompositingMode(compositingmode);
	a.setPolygonMode(p);
	VertexBuffer vb = new VertexBuffer();
	VertexArray va = new VertexArray(12, 3, 1);
	va.set(0, 12, new byte[] {-10, 0, -10, 10, 0, -10, -10, 0, -6, 10, 0, -6, -10, 0, -2, 10, 0, -2, -10, 0, 2, 10, 0, 2, -10, 0, 6, 10, 0, 6, -10, 0, 10, 10, 0, 10});
	vb.setPositions(va, 0.05F, null);
	int stripes[] = {
	    12
	};
	TriangleStripArray tria = new TriangleStripArray(0, stripes);
	if(isOpaque)
	    vb.setDefaultColor(0x99272727);
	else
	    vb.setDefaultColor(0xFF272727);
	Mesh mesh = new Mesh(vb, tria, a);
	return mesh;
    }
    
    /**
     * Installs the image as the world's RGB background, which needs a world that already has a
     * Background, such as the ones initWorld and initGarageScene create. It then updates the
     * viewport and projection.
     */
    public final void setBackground(int screenW, int screenH, int x, int y, Image image)
    {
	backImage	= image;
	Background background;
	(background    = world.getBackground()).setImage(new Image2D(99, backImage));
	world.setBackground(background);
	
	viewW	= screenW;
	viewH	= screenH;
	viewX	= x;
	viewY	= y;
	updateAspect(viewW, viewH);
    }
    
    /**
     * Single-car view. The three ints go to spawnNode as car id, parts and paint, and the car is
     * loaded before the world exists. The world's background is built from backImage. The car is
     * tilted 22 degrees about X on level 0, and the camera sits on the z axis at 2.25 plus a
     * distance derived from the third offset and FixedMath.tanFixed of the field of view.
     */
    private void initWorld(int worldId, int carId, int slot)
    {
	spawnNode(true, worldId, carId, slot);
	renderer3D = Graphics3D.getInstance();
	try
	{
	    world   = new World();
	    Background resbackground = new Background();
	    ((Background) resbackground).setImage(new Image2D(99, backImage));
	    world.setBackground(resbackground);
	    camera  = new Camera();
	    world.addChild(camera);
	    world.setActiveCamera(camera);

	    nearPlane   = 1.0F;
	    farPlane    = 1750.0F;

	    // Must come before the distance is computed, because updateAspect is what sets baseFov to
	    // 45.
	    updateAspect(viewW, viewH);
	    Light sun = new Light();
	    sun.setMode(Light.AMBIENT);
	    sun.setColor(0x4F4F4F);
	    world.addChild(sun);

	    Group vehicle0;
	    vehicle0    =   getDescendant(nodes[0], 0);
	    ((Transformable) vehicle0).setOrientation(22.0F, 1.0F, 0.0F, 0.0F);
	    nodes[0].setRenderingEnable(true);
	    world.addChild(nodes[0]);
	    int carFrontOffsetF =   FixedMath.divFixed(nodeOffsets[0][2], 8192);
	    int fov     =   FixedMath.divFixed(FixedMath.floatToFixed(baseFov), 8192);

	    int distanceZ   =   FixedMath.divFixed(carFrontOffsetF, FixedMath.tanFixed(fov, true));
	    camera.setTranslation(0.0F, 0.25F, 2.25F + FixedMath.toFloat(distanceZ));
	}
        catch(OutOfMemoryError exception)
        {
            // resetScene has no case for 2, so only its common teardown runs.
            resetScene(2);
        }
	catch(Exception exception) { }
    }
    
    /**
     * Garage setup. Slot 0 must already hold a car with no parent, because this method adds it
     * without loading one. A translucent floor quad scaled 25 times and the garage model are both
     * turned 45 degrees about Y, and the floor shares the background's RGB.
     */
    private void initGarageScene()
    {
	Mesh floor = null;
	Group group = null;
	Image2D shopTerrainTexture = null;
	Texture2D texture2D = null;
	
	renderer3D = Graphics3D.getInstance();
	groundColor	= 0x887A7D6B;
	try
	{
	    world   = new World();
	    Background resbackground = new Background();
	    ((Background) resbackground).setColor(0x887A7D6B);
	    world.setBackground(resbackground);
	    try
	    {
		floor = createTexturedMesh(null, false, false);
	    }
	    catch(Exception exception) { }
	    if(floor != null)
	    {
		floor.getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA);
		((Transformable) floor).setOrientation(45F, 0.0F, 1.0F, 0.0F);
		floor.getVertexBuffer().setDefaultColor(0x887A7D6B);
		((Transformable) floor).setScale(25F, 1.0F, 25F);
		world.addChild(floor);
	    }
	    shopTerrainTexture = new Image2D(99, Text.loadImage("/garage.png"));	    
	    texture2D	= new Texture2D(shopTerrainTexture);
            texture2D.setBlending(Texture2D.FUNC_REPLACE);
	    Object aobj[] = Loader.load(Text.openResource("/garage.m3g"), 0);
	    
	    group  = (Group) aobj[0];
	    // Only direct Mesh children of the garage root receive the shared garage texture, and on
	    // every submesh.
	    for(int i = 0; i < group.getChildCount(); i++)
	    {
                Node obj;
		if((obj = group.getChild(i)) instanceof Mesh)
		{
		    Mesh mesh = (Mesh) obj;
		    for(int j = 0; j < mesh.getSubmeshCount(); j++)
			mesh.getAppearance(j).setTexture(0, texture2D);
		    
		}
	    }
	    if(group != null)
	    {
                ((Transformable) group).setOrientation(45F, 0.0F, 1.0F, 0.0F);

		world.addChild(group);
	    }
	    Light sun = new Light();
	    sun.setMode(Light.AMBIENT);
	    sun.setColor(0x4F4F4F);
	    world.addChild(sun);
	    camera  = new Camera();
	    world.addChild(camera);
	    world.setActiveCamera(camera);
	    nodes[0].setTranslation(0.0F, 0.0F, 0.0F);
	    addReflection();
	    world.addChild(nodes[0]);
	    nearPlane   = 1.0F;
	    farPlane    = 1750.0F;
	    updateAspect(viewW, viewH);
	    // place the camera so that the car fits the visible area left of a 56 pixel margin
	    float rotZ, height;
	    rotZ	= 0.0F;
	    // f3 starts as baseFov times the aspect ratio, halved, and is then reused for the
	    // horizontal camera offset.
	    float f3	=   baseFov * ((float) viewW / (float) viewH) / 2.0F;
	    float k = (float) 1;
	    int centerY =   56;
	    int compH = viewW;
	    float y0	= k * FixedMath.toFloat(FixedMath.tanFixed(FixedMath.floatToFixed(f3), true));
	    // The shift is y0 times (1 - 112 / viewW); a 240-pixel-wide view keeps 128/240 of y0.
	    y0	-= ((float) centerY / (float) compH) * (2.0F * y0);
	    float rotY	= FixedMath.toFloat(FixedMath.atanFixed(FixedMath.divFixed(FixedMath.floatToFixed(y0), FixedMath.floatToFixed(k))));
	    float targetHeight = 6.25F;
	    
	    // height = 6.25 / (tan f3 + tan rotY), with tangents from FixedMath.tanFixed; the camera
	    // is then moved left by 3.125 - height * tan rotY.
	    height	= FixedMath.toFloat(FixedMath.divFixed(FixedMath.floatToFixed(targetHeight), FixedMath.tanFixed(FixedMath.floatToFixed(f3), true) + FixedMath.tanFixed(FixedMath.floatToFixed(rotY), true)));
	    f3	= targetHeight / 2.0F - height * FixedMath.toFloat(FixedMath.tanFixed(FixedMath.floatToFixed(rotY), true));
	    camera.setTranslation(rotZ - f3, 1.75F, height);
	    camera.setOrientation(-8.25F, 1.0F, 0.0F, 0.0F);
	}
        catch(Exception exception) { }
	texture2D   = null;
	shopTerrainTexture  = null;
	System.gc();
    }
    
    /**
     * Copies slot 0's level-2 model, turns the copy 180 degrees about Z so it is upside down, tags
     * it 5004 and hangs it under the same group so it follows the car. The copy is made before
     * addChild, so it does not contain itself.
     */
    private void addReflection()
    {
	Group wheel = null;
	wheel = (Group) getDescendant(nodes[0], 2).duplicate();
	((Transformable) wheel).setOrientation(180.0F, 0.0F, 0.0F, 1.0F);
	((Object3D) wheel).setUserID(5004);
	getDescendant(nodes[0], 2).addChild(wheel);
    }
    
    /**
     * Reads three ints; values not read stay as they were. Failures, including a close on a stream
     * that never opened, are printed and not thrown.
     */
    private static void loadOffsets(int buf[])
    {
	InputStream inputstream = null;
	try
	{
	    try
	    {
		inputstream = Text.openStream("/dimensions.dat");
		DataInputStream dis = new DataInputStream(inputstream);
		buf[0]  = dis.readInt();
		buf[1]  = dis.readInt();
		buf[2]  = dis.readInt();
	    }
	    catch(Exception exception)
	    {
		exception.printStackTrace();
	    }
	    finally
	    {
		inputstream.close();
	    }
	}
	catch(Exception exception)
	{
	    exception.printStackTrace();
	}
	System.gc();
    }
    
    /**
     * Does nothing until a camera exists. baseFov is reset to 45 and zoomSteps is left out, so any
     * zoom is lost until zoom runs again.
     */
    private void updateAspect(int screenW, int screenH)
    {
	if(camera != null)
	{
	    aspect  = (float) screenW / (float) screenH;
	    baseFov = 45F;
	    camera.setPerspective(baseFov, aspect, nearPlane, farPlane);
	}
    }
    
    // Cohen-Sutherland style region code of a point against a rectangle
    private static int computeOutcode(float px, float pz, float minX, float maxX, float minZ, float maxZ)
    {
	// A result of 0 means inside or on the rectangle's edge; 8 and 4 flag x left or right of it,
	// and 2 and 1 flag z below or above it.
	int outcode = 0;
	if(px < minX)
	    outcode = 8;
	else
	    if(px > maxX)
		outcode |= 4;
	if(pz < minZ)
	    outcode |= 2;
	else
	    if(pz > maxZ)
		outcode |= 1;
	return outcode;
    }
    
    /**
     * Builds a 1 by 1 quad in the XZ plane, from -0.5 to 0.5 at y 0. With a path it is textured,
     * using an RGBA image when blendOpaque or hasAlpha is set, and blendOpaque also drops pixels
     * under half alpha. Without a path it is magenta.
     */
    private static Mesh createTexturedMesh(String path, boolean blendOpaque, boolean hasAlpha) throws Exception
    {
	Mesh mesh = null;
	Image2D shopTerrainTexture = null;
	Texture2D texture2D = null;
	boolean hasTexture = path != null;
	CompositingMode mode = new CompositingMode();
	if(!hasAlpha)
	    mode.setBlending(CompositingMode.REPLACE);
	else
	    mode.setBlending(CompositingMode.ALPHA);
	PolygonMode p = new PolygonMode();
	p.setCulling(PolygonMode.CULL_BACK);
	p.setWinding(PolygonMode.WINDING_CCW);
	p.setPerspectiveCorrectionEnable(true);
	Appearance a = new Appearance();
	a.setCompositingMode(mode);
	a.setPolygonMode(p);
	VertexBuffer vb = new VertexBuffer();
	VertexArray va = new VertexArray(4, 3, 1);
	va.set(0, 4, new byte[] {-1, 0, -1, 1, 0, -1, -1, 0, 1, 1, 0, 1});
	vb.setPositions(va, 0.5F, null);
	int stripes[] = {
	    4
	};
	TriangleStripArray tria = new TriangleStripArray(0, stripes);
	if(hasTexture)
	{
	    Image img = Text.loadImage(path);
	    shopTerrainTexture = new Image2D((blendOpaque || hasAlpha) ? 100 : 99, img);
	    texture2D = new Texture2D(shopTerrainTexture);
            texture2D.setBlending(Texture2D.FUNC_REPLACE);
	    a.setTexture(0, texture2D);
	    VertexArray texco = new VertexArray(4, 2, 1);
	    texco.set(0, 4, new byte[] {0, 1, 1, 1, 0, 0, 1, 0});
	    vb.setTexCoords(0, texco, 1.0F, null);
	    if(blendOpaque)
		mode.setAlphaThreshold(0.5F);
	}
	else
	    vb.setDefaultColor(0xffff00ff);
	mesh = new Mesh(vb, tria, a);
	return mesh;
    }
    
    /**
     * Same quad as createTexturedMesh but standing in the XY plane and textured with the given
     * image; with blendOpaque and not hasAlpha it uses REPLACE blending with an alpha cut-off, so
     * transparent pixels are cut out.
     */
    private static Mesh createImageMesh(Image image, boolean blendOpaque, boolean hasAlpha) throws Exception
    {
	Mesh mesh = null;
	Image2D shopTerrainTexture = null;
	Texture2D texture2D = null;
	boolean hasTexture = image != null;
	CompositingMode mode = new CompositingMode();
	if(!hasAlpha)
	    mode.setBlending(CompositingMode.REPLACE);
	else
	    mode.setBlending(CompositingMode.ALPHA);
	PolygonMode p = new PolygonMode();
	p.setCulling(PolygonMode.CULL_BACK);
	p.setWinding(PolygonMode.WINDING_CCW);
	p.setPerspectiveCorrectionEnable(true);
	Appearance a = new Appearance();
	a.setCompositingMode(mode);
	a.setPolygonMode(p);
	VertexBuffer vb = new VertexBuffer();
	VertexArray va = new VertexArray(4, 3, 1);
	va.set(0, 4, new byte[] {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0});
	vb.setPositions(va, 0.5F, null);
	int stripes[] = {
	    4
	};
	TriangleStripArray tria = new TriangleStripArray(0, stripes);
	if(hasTexture)
	{
	    shopTerrainTexture = new Image2D((blendOpaque || hasAlpha) ? 100 : 99, image);
	    texture2D = new Texture2D(shopTerrainTexture);
            texture2D.setBlending(Texture2D.FUNC_REPLACE);
	    a.setTexture(0, texture2D); 
	    VertexArray texco = new VertexArray(4, 2, 1);
	    texco.set(0, 4, new byte[] {0, 1, 1, 1, 0, 0, 1, 0});
	    vb.setTexCoords(0, texco, 1.0F, null);
	    if(blendOpaque)
		mode.setAlphaThreshold(0.5F);
	}
	else
	    vb.setDefaultColor(0xffff00ff);
	mesh = new Mesh(vb, tria, a);
	return mesh;
    }
    
    /**
     * Loads /car<id>.png, copies it into a mutable image (anchor 20 is TOP with LEFT), recolours
     * its pixels with the paint and wraps the result as an RGB Image2D. Returns null on any
     * failure.
     */
    private Image2D createPaintImage(int carId, int color)
    {
        Image2D logoTexture =   null;
        try
        {
            Image playerLogo    =   Text.loadImage("/car" + carId + ".png");
            int imgW    =   playerLogo.getWidth();
            int imgH    =   playerLogo.getHeight();
            Image img   =   Image.createImage(imgW, imgH);
            Graphics imgGraphics    =   img.getGraphics();
            imgGraphics.drawImage(playerLogo, 0, 0, 20);
            int cols[]  =   new int[imgW * imgH];
            img.getRGB(cols, 0, imgW, 0, 0, imgW, imgH);
            applyColorMask(cols, color, carId);
            imgGraphics.drawRGB(cols, 0, imgW, 0, 0, imgW, imgH, false);
            logoTexture =   new Image2D(99, img);
        }
        catch(Exception exception) { }
        return  logoTexture;
    }
    
    /**
     * Targets the mesh with ID 3000 under level 2 of the slot. Submeshes that have a texture get
     * the new image; those without share one new Texture2D. Perspective correction is switched off
     * on every submesh.
     */
    private void setMeshTexture(int nodeIndex, Image2D texture)
    {
	Group group = getDescendant(nodes[nodeIndex], 2);
	Mesh mesh = (Mesh) group.find(3000);
	Texture2D texture2D = new Texture2D(texture);
        texture2D.setBlending(Texture2D.FUNC_REPLACE);
	for(int i = 0; i < mesh.getSubmeshCount(); i++)
	{
	    if(mesh.getAppearance(i).getTexture(0) != null)
		mesh.getAppearance(i).getTexture(0).setImage(texture);
	    else
		mesh.getAppearance(i).setTexture(0, texture2D);
	    
	    mesh.getAppearance(i).getPolygonMode().setPerspectiveCorrectionEnable(false);
	}
	
	mesh    =   null;
	System.gc();
    }
    
    /**
     * The mask file holds a width and a height as shorts, then one byte per pixel. A pixel is
     * recoloured only when its mask byte is 0 and it lies outside the window red 161 to 239, green
     * 1 to 79, blue 1 to 63. A missing file or a mask shorter than the image ends recolouring at
     * that point without an error.
     */
    private static void applyColorMask(int image[], int paint, int carId)
    {
	byte hueMap[] = null;
	InputStream inputstream = null;
	DataInputStream dis = null;
	try
	{
	    try
	    {
		inputstream = Text.openStream("/car" + carId + "_pixels.dat");
		dis = new DataInputStream(inputstream);

		hueMap  = new byte[dis.readShort() * dis.readShort()];
		for(int i = 0; i < hueMap.length; i++)
		    hueMap[i]   = dis.readByte();
	    }
	    catch(Exception exception) { }
	    finally
	    {
		inputstream.close();
	    }
            for(int i = 0; i < image.length; i++)
            {
                int g2Level, b2Level;
		int r2Level = (image[i] & 0xff0000) >> 16;
                
                if(r2Level <= 160 || r2Level >= 240 ||
                        (
                        (g2Level = (image[i] & 0xff00) >> 8) <= 0 || g2Level >= 80 || (b2Level = image[i] & 0xff) <= 0 || b2Level >= 64
                        )
                )
		{
                    if(hueMap[i] == 0)
                        image[i] = blendColor(0xFFFFFFFF, image[i], paint);
                }
            }
	}
	catch(Exception exception) { }
	System.gc();
    }
    
    /**
     * avgVal is how far the pixel is below base, averaged over the three channels, and it is
     * subtracted from each paint channel while the paint's alpha is kept. Example: pixel 0x808080
     * against white gives (127 * 3) / 3 = 127, so paint 0xFFFF0000 becomes 0xFF800000.
     */
    private static int blendColor(int base, int pixel, int paint)
    {
	int avgVal = (
            ((base & 0xff0000) >> 16)
            - ((pixel & 0xff0000) >> 16)
            +
            ((base & 0xff00) >> 8)
            - ((pixel & 0xff00) >> 8)
            +
            (base & 0xff)
            - (pixel & 0xff))
	/  3;

	return ((paint & 0xff000000) + (clampColor(((paint & 0xff0000) >> 16) - avgVal) << 16) + (clampColor(((paint & 0xff00) >> 8) - avgVal) << 8) + clampColor((paint & 0xff) - avgVal));
    }
    
    private static int clampColor(int val)
    {
	// Keeps a channel within 0 to 255 after the subtraction in blendColor.
	if(val < 0)
	    val = 0;
	else
	    if(val > 255)
		val = 255;
	return val;
    }
    
    /**
     * Draws four 32 by 32 labels, each a digit label with a downward triangle, first in black
     * offset by one pixel and then in red over it. Each becomes an upright quad turned 180 degrees
     * about Y, raised 3 and scaled 3 times, stored in slots 2 to 5 but not attached until
     * setLaneVisible.
     */
    private void createDigitMeshes()
    {
	Image img = null;
	Graphics imgGraphics = null;
	for(int i = 0; i < 4; i++)
	{
	    img = Image.createImage(32, 32);
	    imgGraphics = img.getGraphics();
	    imgGraphics.setFont(Text.font);
	    imgGraphics.setColor(0xffffff);
	    imgGraphics.fillRect(0, 0, img.getWidth(), img.getHeight());
	    imgGraphics.setColor(0);
	    imgGraphics.drawString(Text.digitLabel(i), img.getWidth() / 2 + 1, 1, Graphics.TOP | Graphics.HCENTER);
	    imgGraphics.fillTriangle(10, 22, 16, 32, 22, 22);
	    imgGraphics.setColor(0xff0000);
	    imgGraphics.drawString(Text.digitLabel(i), img.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
	    imgGraphics.fillTriangle(9, 21, 15, 31, 21, 21);
	    int w = img.getWidth();
	    int h = img.getHeight();
	    int imgRGBData[] = new int[w * h];
	    img.getRGB(imgRGBData, 0, w, 0, 0, w, h);
	    
	    // the background as read back from the device becomes transparent
	    for(int x = 0; x < imgRGBData.length; x++)
		if(imgRGBData[x] == 0xFFF8F8F8)
		    imgRGBData[x] = 0;
	    
	    img = Image.createRGBImage(imgRGBData, w, h, true);
	    
	    Mesh foreMesh = null;
	    try
	    {
		foreMesh = createImageMesh(img, true, false);
		nodes[2 + i] = foreMesh;
		nodes[2 + i].postRotate(180F, 0.0F, 1.0F, 0.0F);
		nodes[2 + i].setTranslation(0.0F, 3.0F, 0.0F);
		nodes[2 + i].scale(3F, 3F, 3F);
	    }
	    catch(Exception exception) { }
	}
	
	img = null;
	imgGraphics = null;
    }
    
    /**
     * Wraps the loaded model in two new groups, so that getDescendant levels 0, 1 and 2 are the
     * car root, the body group and the model, with user IDs slot plus 0, 1 and 2 (for slot 8: 8, 9
     * and 10). The slot is stored before applyVariant and setPaint because both look it up. Any
     * Throwable is swallowed, which can leave a null return or a slot without offsets.
     */
    private Group loadVehicle(int nodeIndex, int carId, int carParts, int carPaint)
    {
	Group carRoot = null;
	Group carBodyGroup = null;
	Group bodyRoot = null;
	Object carObject3Ds[] = null;
	byte data[] = null;
	
        try
        {
            data		= Text.openResource("/car" + carId + ".m3g");
            carObject3Ds	= Loader.load(data, 0);
            
            bodyRoot	= (Group) carObject3Ds[0];
            
            bodyRoot.setUserID(nodeIndex + 2);
            carBodyGroup = new Group();
            carBodyGroup.setUserID(nodeIndex + 1);
            carBodyGroup.addChild(bodyRoot);
            carRoot = new Group();
            carRoot.setUserID(nodeIndex + 0);
            carRoot.addChild(carBodyGroup);
            nodes[nodeIndex] = carRoot;
            applyVariant(nodeIndex, carParts);
            setPaint(nodeIndex, carId, carPaint);
            nodeOffsets[nodeIndex] = new int[3];
            System.arraycopy(offsetBuf, 0, nodeOffsets[nodeIndex], 0, 3);
        }
	catch(Throwable exception) { }
	return carRoot;
    }
    
    /**
     * Follows the first child level times, so level 0 returns root itself and level 2 takes two
     * steps. A failed cast is printed and returns the last group reached, or null if root is not a
     * Group.
     */
    private static Group getDescendant(Node root, int level)
    {
	Group g = null;
	try
	{
	    g = (Group) root;
	    for(int i = 0; i++ < level; g = (Group) g.getChild(0));
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	
	return g;
    }
    
    /**
     * Loads two RGBA flame frames and the flame mesh, hidden and on layer 1 so it is drawn after
     * layer-0 geometry. Slot 7 is a copy of slot 6, and race type 5 adds two more copies in slots
     * 10 and 11.
     */
    private void loadFlameMeshes()
    {
        frameIndex  = new int[2];
        flameImages =   new Image2D[2];
        for(int i   =   0; i < flameImages.length; i++)
            flameImages[i]  =   loadImage2D("/flame" + i + ".png", true);
        Mesh m = null;
        Object obj[] = null;
        try
        {
            obj = Loader.load(Text.openResource("/flame.m3g"), 0);

            m   = (Mesh) obj[0];
            m.setRenderingEnable(false);
            Texture2D flame2DTexture = new Texture2D(flameImages[0]);
            flame2DTexture.setBlending(Texture2D.FUNC_REPLACE);
            m.getAppearance(0).setTexture(0, flame2DTexture);

            m.getAppearance(0).setLayer(1);
        }
        catch(Exception exception) { }

        nodes[6]	= m;
        nodes[7]	= (Mesh) ((Object3D) m).duplicate();

        if(midlet.raceType == 5)
        {
        nodes[10]	= (Mesh) ((Object3D) m).duplicate();
        nodes[11]	= (Mesh) ((Object3D) m).duplicate();
        }
    }
    
    private static Image2D loadImage2D(String path, boolean hasAlphaChannel)
    {
	Image2D texture = null;
	try
	{
	    Image image = Text.loadImage(path);
	    texture = new Image2D((hasAlphaChannel) ? 100 : 99, image);
	}
	catch(Exception exception) { }
	return texture;
    }
    
    /**
     * Returns the first Mesh in the file, or throws an index error if there is none. Each submesh
     * gets its own Texture2D over the shared image, with perspective correction off.
     */
    private static Mesh loadTexturedMesh(String path, Image2D texture) throws IOException
    {
	Object objects[] = null;
	Texture2D texture2D = null;
	objects = Loader.load(Text.openResource(path), 0);
	int i = 0;
	do
	{
	    if(i >= objects.length)
		break;
	    if(objects[i] instanceof Mesh)
		break;
	    i++;
	} while(true);
	Mesh mesh = (Mesh) objects[i];
	for(int j = 0; j < mesh.getSubmeshCount(); j++)
	{
	    texture2D = new Texture2D(texture);
            texture2D.setBlending(Texture2D.FUNC_REPLACE);
	    mesh.getAppearance(j).setTexture(0, texture2D);
	    mesh.getAppearance(j).getPolygonMode().setPerspectiveCorrectionEnable(false);
	}

	texture2D = null;
	return mesh;
    }
    
    /**
     * The root is the first object if it is a Group, otherwise the second. Animation track 0 of
     * the root's first child is bound to the shared controller and set to loop. Only appearance 0
     * of the meshes directly under that child and directly under the root gets the texture.
     */
    private static Group loadAnimatedGroup(String path, Image2D texture, AnimationController controller) throws IOException
    {
	Group group = null;
	Object objects[] = null;
	Group baseGroup = null;
	Texture2D texture2D = null;
	objects = Loader.load(Text.openResource(path), 0);
	if(objects[0] instanceof Group)
	    group = (Group) objects[0];
	else
	    group = (Group) objects[1];
	baseGroup = (Group) group.getChild(0);
	baseGroup.getAnimationTrack(0).setController(controller);
	baseGroup.getAnimationTrack(0).getKeyframeSequence().setRepeatMode(KeyframeSequence.LOOP);
	Mesh mesh = null;
	for(int i = 0; i < baseGroup.getChildCount(); i++)
	    if(baseGroup.getChild(i) instanceof Mesh)
	    {
		mesh = (Mesh) baseGroup.getChild(i);
		texture2D = new Texture2D(texture);
                texture2D.setBlending(Texture2D.FUNC_REPLACE);
		mesh.getAppearance(0).setTexture(0, texture2D);
	    }

	for(int j = 0; j < group.getChildCount(); j++)
	    if(group.getChild(j) instanceof Mesh)
	    {
		mesh = (Mesh) group.getChild(j);
		texture2D = new Texture2D(texture);
                texture2D.setBlending(Texture2D.FUNC_REPLACE);
		mesh.getAppearance(0).setTexture(0, texture2D);
	    }
	
	mesh	=   null;
	texture2D = null;
	return group;
    }
    
    /**
     * Area 1 uses seven segment templates and other areas nine, all sharing one RGBA world
     * texture. The distance-object file holds a count byte, then six ints per record: type, an
     * unused value, x, y (raised by 6), z and rotation about Y. The type must be 0, because there
     * is one template. The track file holds an int count, then five ints per segment: template
     * index, x, y and z in fixed-point inches, and rotation. The first segment starts hidden.
     */
    private void loadTrack(int level, int difficulty) throws Exception
    {
	DataInputStream dis = null;
	try
	{
	    try
	    {
		Mesh templates[]	= new Mesh[level == 1 ? 7 : 9];
		Image2D t = new Image2D(100, Text.loadImage("/world_texture_" + level + ".png"));
		
		for(int i = 0; i < templates.length; i++)
		    templates[i] = loadTexturedMesh("/segment" + (i + 1) + "_" + level + ".m3g", t);
		
		Group trackObjects[] = new Group[1];
		AnimationController ctr;
		(ctr = new AnimationController()).setSpeed(1.0F, (int) System.currentTimeMillis());
		// The controller is active over the whole positive time range, so the animation never
		// switches off.
		ctr.setActiveInterval(0, 0x7fffffff);
		animTime	= 0;
		for(int i = 0; i < trackObjects.length; i++)
		    trackObjects[i] = loadAnimatedGroup("/distance_object" + level + ".m3g", t, ctr);

		dis = new DataInputStream(Text.openStream("/distance_objects_" + level + "_" + difficulty + ".dat"));
		byte numObjects    = dis.readByte();

		distanceObjects = new Group[numObjects];
		for(int i = 0; i < distanceObjects.length; i++)
		{
		    int type	= dis.readInt();
		    // second value of each record is not used
		    dis.readInt();
		    float posX	= FixedMath.toFloat(dis.readInt());
		    float posY	= FixedMath.toFloat(dis.readInt()) + 6.0F;
		    float posZ	= FixedMath.toFloat(dis.readInt());
		    float rotY	= FixedMath.toFloat(dis.readInt());
		    Group objCopy = (Group) trackObjects[type].duplicate();
		    distanceObjects[i]  =   objCopy;
		    world.addChild(objCopy);
		    ((Transformable) objCopy).setTranslation(posX, posY, posZ);
		    ((Transformable) objCopy).setOrientation(rotY, 0.0F, 1.0F, 0.0F);
		}
		
		dis.close();
		dis = null;
		System.gc();
		dis = new DataInputStream(Text.openStream("/track_" + level + "_" + difficulty + ".dat"));
		trackLength = dis.readInt();
		trackGroup	= new Group();
		for(int i = 0; i < trackLength; i++)
		{
		    int objectIndex = dis.readInt();
		    float wx = FixedMath.toFloat(inchesToMetres(dis.readInt()));
		    float wy = FixedMath.toFloat(inchesToMetres(dis.readInt()));
		    float wz = FixedMath.toFloat(inchesToMetres(dis.readInt()));
		    float ro = FixedMath.toFloat(dis.readInt());
		    // Each segment is tagged 9000 plus its index so the segments table can be filled with
		    // find afterwards.
		    Mesh copy = (Mesh) ((Object3D) templates[objectIndex]).duplicate();
		    ((Object3D) copy).setUserID(9000 + i);
		    ((Transformable) copy).setTranslation(wx, wy, wz);
		    ((Transformable) copy).setOrientation(ro, 0.0F, 1.0F, 0.0F);
		    trackGroup.addChild(copy);
		}

		dis.close();
		dis = null;
		world.addChild(trackGroup);
		segments	= new Mesh[trackLength];
		for(int i = 0; i < segments.length; i++)
		    segments[i] = (Mesh) ((Object3D) trackGroup).find(9000 + i);
		
		((Node) segments[0]).setRenderingEnable(false);
	    }
	    catch(IOException exception) { }
	    finally
	    {
		if(dis != null)
		    dis.close();
	    }
	}
	catch(Exception exception) { }
	System.gc();
    }
    
    public final int getTrackLength()
    {
	return trackLength;
    }
    
    public final int getFrontIndex()
    {
        return frontIndex;
    }
    
    /**
     * Stage 3 puts the backdrop at viewH/2 - 128 - viewY and stages 0 to 2 and 4 at viewH/3 - 128
     * - viewY; for viewH 320 and viewY 0 that is 32 and -22. Any other stage keeps the old hudY.
     * Nothing happens without a camera, and the projection is reset here, which drops any zoom.
     */
    public final void setStage(int s)
    {
	stage	= s;
        if(camera != null)
        {
            switch(stage)
            {
            case 0:
            hudY	= viewH / 3 - 128 - viewY;
            break;
	    case 1:
            hudY	= viewH / 3 - 128 - viewY;
            break;
	    case 2:
            hudY	= viewH / 3 - 128 - viewY;
            break;
	    case 3:
	    hudY	= viewH / 2 - 128 - viewY;
	    break;
	    case 4:
            hudY	= viewH / 3 - 128 - viewY;
	    break;
            }
            nearPlane   = 1.0F;
	    farPlane    = 1750.0F;
            updateAspect(viewW, viewH);
        }
    }
}
