/*
 * Loads application resources as raw bytes, LCDUI images, M3G Image2D objects and text lines, and
 * holds the path constants for those assets. Byte reads go through the shared instance and try
 * each path both as given and with a leading slash. The image loaders catch their own exceptions
 * instead of throwing. loadLines fills the static lines array that getLine indexes, so it must run
 * before getLine returns text.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;

public class ResourceLoader
{	
	public static final int[] BRIEFING_FIRST_LINE = {49, 53, 54, 55};
	public static final int[] BRIEFING_LINE_COUNT = {4, 1, 1, 3};
	
	/**
	 * Every path below is this folder followed by a file name.
	 */
	public static final String RESOURCE_PREFIX = "/r/";
	/**
	 * File names without RESOURCE_PREFIX, in the same language order as LANGUAGE_PROMPTS.
	 */
	public static final String[] LANGUAGE_FILES = {"english.txt", "french.txt","german.txt","italian.txt","spanish.txt"};
	public static final String TREE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"tree.png";
	public static final String STREETLAMP_IMAGE = ResourceLoader.RESOURCE_PREFIX+"streetlamp.png";
	public static final String EXPLOSION_IMAGE = ResourceLoader.RESOURCE_PREFIX+"explosion.png";
	public static final String INNOCENT_IMAGE = ResourceLoader.RESOURCE_PREFIX+"innocent.png";
	public static final String TERRORIST1_IMAGE = ResourceLoader.RESOURCE_PREFIX+"terrorist1.png";
	public static final String TERRORIST2_IMAGE = ResourceLoader.RESOURCE_PREFIX+"terrorist2.png";
	public static final String TERRORIST3_IMAGE = ResourceLoader.RESOURCE_PREFIX+"terrorist3.png";
	public static final String ENEMY_FIRE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"enemyfire.png";
	public static final String SPARK_TEXTURE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"sparkTexture.png";
	public static final String POWERUP_BULLETS_IMAGE = ResourceLoader.RESOURCE_PREFIX+"pwrupBullets.png";
	public static final String POWERUP_VEST_IMAGE = ResourceLoader.RESOURCE_PREFIX+"pwrupBulletProofVest.png";
	public static final String POWERUP_BOOM_IMAGE = ResourceLoader.RESOURCE_PREFIX+"pwrupBoom.png";
	public static final String POWERUP_LIFE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"pwrupLife.png";
	public static final String MENU_IMAGE = ResourceLoader.RESOURCE_PREFIX+"menuImage.png";
	public static final String LOGO_IMAGE = ResourceLoader.RESOURCE_PREFIX+"logo.png";
	public static final String BULLET_HOLE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"bullethole.png";
	public static final String SCOPE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"scope.png";
	public static final String SILL_IMAGE = ResourceLoader.RESOURCE_PREFIX+"sill.png";
	public static final String WALL_IMAGE = ResourceLoader.RESOURCE_PREFIX+"wall.png";
	public static final String DISPLAY_IMAGE = ResourceLoader.RESOURCE_PREFIX+"display.png";
	public static final String BULLETS_IMAGE = ResourceLoader.RESOURCE_PREFIX+"bullets.png";
	public static final String MAGAZINE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"magazine.png";
	public static final String CURSOR_IMAGE = ResourceLoader.RESOURCE_PREFIX+"cursor.png";
	public static final String IMPACT_ZONES_IMAGE = ResourceLoader.RESOURCE_PREFIX+"impactZones.png";
	public static final String UP_BANNER_IMAGE = ResourceLoader.RESOURCE_PREFIX+"upBanner.png";
	public static final String SMALL_FONT = ResourceLoader.RESOURCE_PREFIX+"smallfont_withoutstroke4d.nfont";
	public static final String SNIPER_FONT = ResourceLoader.RESOURCE_PREFIX+"Sniper-Ops-Font.nfont";
	public static final String BADGE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"badge.png";
	public static final String BULLET_BAR_IMAGE = ResourceLoader.RESOURCE_PREFIX+"bulletBar.png";
	public static final String EMPTY_BAR_IMAGE = ResourceLoader.RESOURCE_PREFIX+"emptyBar.png";
	public static final String MAP_IMAGE = ResourceLoader.RESOURCE_PREFIX+"map.png";
	public static final String COP_IMAGE = ResourceLoader.RESOURCE_PREFIX+"cop.png";
	public static final String TANK_IMAGE = ResourceLoader.RESOURCE_PREFIX+"tank.png";
	public static final String CLIPBOARD_IMAGE = ResourceLoader.RESOURCE_PREFIX+"clipboard.png";
	public static final String CEMETERY_IMAGE = ResourceLoader.RESOURCE_PREFIX+"cementery.png";
	public static final String MESSAGE_FRAME_IMAGE = ResourceLoader.RESOURCE_PREFIX+"messageFrame.png";
	public static final String MENU_CURSOR_IMAGE = ResourceLoader.RESOURCE_PREFIX+"menuCursor.png";
	public static final String POWERUP_FRAME_IMAGE = ResourceLoader.RESOURCE_PREFIX+"pwrupFrame.png";
	public static final String ICON_BULLETS_IMAGE = ResourceLoader.RESOURCE_PREFIX+"iconBullets.png";
	public static final String ICON_VEST_IMAGE = ResourceLoader.RESOURCE_PREFIX+"iconBulletProofVest.png";
	public static final String ICON_BACK_IMAGE = ResourceLoader.RESOURCE_PREFIX+"iconBack.png";
	public static final String ICON_ACCEPT_IMAGE = ResourceLoader.RESOURCE_PREFIX+"iconAccept.png";
	public static final String TITLE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"title.png";
	/**
	 * Unlike the other image paths, this one and BLUEPRINT_FILE carry no extension.
	 */
	public static final String FLAG_IMAGE = ResourceLoader.RESOURCE_PREFIX+"flag";
	public static final String WINDOW_CORNER_IMAGE = ResourceLoader.RESOURCE_PREFIX+"windowcorner.png";
	public static final String SKIP_IMAGE = ResourceLoader.RESOURCE_PREFIX+"skip.png";
	public static final String GRADES_IMAGE = ResourceLoader.RESOURCE_PREFIX+"grades.png";
	public static final String HELICOPTER_IMAGE = ResourceLoader.RESOURCE_PREFIX+"helicopter.png";
	public static final String SNIPER_FACE_IMAGE = ResourceLoader.RESOURCE_PREFIX+"sniperFace.png";
	public static final String BLADES_IMAGE = ResourceLoader.RESOURCE_PREFIX+"blades.png";
	public static final String BUILDINGS_IMAGE = ResourceLoader.RESOURCE_PREFIX+"buildings.png";
	public static final String SUN_IMAGE = ResourceLoader.RESOURCE_PREFIX+"sun.png";
	public static final String VISOR_IMAGE = ResourceLoader.RESOURCE_PREFIX+"visor.png";
	public static final String SPECIAL_BULLET_HEAD_IMAGE = ResourceLoader.RESOURCE_PREFIX+"specialBulletHead.png";
	public static final String HUMAN_BODY_IMAGE = ResourceLoader.RESOURCE_PREFIX+"humanBody.png";
	public static final String BLUEPRINT_FILE = ResourceLoader.RESOURCE_PREFIX+"blueprint";
	public static final String MARK0_IMAGE = ResourceLoader.RESOURCE_PREFIX+"mark0.png";
	public static final String MARK1_IMAGE = ResourceLoader.RESOURCE_PREFIX+"mark1.png";
	public static final String DISTRICT_LOCKED_IMAGE = ResourceLoader.RESOURCE_PREFIX+"districtLocked.png";
	public static final String DISTRICT_UNLOCKED_IMAGE = ResourceLoader.RESOURCE_PREFIX+"districtUnlocked.png";
	public static final String COMPANY_LOGO_IMAGE = ResourceLoader.RESOURCE_PREFIX+"logoZed.png";
	
	public static final String ROADSIGN_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_roadsignal.m3g";
	public static final String SKYBOX_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_skybox.m3g";
	public static final String TANK_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_tank.m3g";
	public static final String HUMMER_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_hummer.m3g";
	public static final String ROBOT_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_robot.m3g";
	public static final String HOVERCRAFT_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_hovercraft2.m3g";
	public static final String BUS_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_bus.m3g";
	public static final String BUILDING_A_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_buildingA.m3g";
	public static final String BUILDING_B_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_buildingB.m3g";
	public static final String BUILDING_C_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_buildingC.m3g";
	public static final String BUILDING_D_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_buildingD.m3g";
	public static final String BUILDING_E_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_buildingE.m3g";
	public static final String PARK_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_park.m3g";
	public static final String ZEBRA_MESH = ResourceLoader.RESOURCE_PREFIX+"mesh_zebra.m3g";
	
	public static final String[] LANGUAGE_PROMPTS = {
		"CHOOSE YOUR LANGUAGE",
		"CHOISIR VOTRE LANGUE",
		"WÄHLEN SIE IHRE SPRACHE",
		"SCEGLIERE LA SUA LINGUA",
		"SELECCIONA TU IDIOMA"
	};
	
	private static ResourceLoader instance;

	/**
	 * Lazily creates a single shared instance on the first call and returns that same object
	 * afterwards; loadLines reaches loadResource through it.
	 */
	public static final ResourceLoader getInstance()
	{
		if(ResourceLoader.instance == null)
			ResourceLoader.instance = new ResourceLoader();
		
		return ResourceLoader.instance;
	}

	/**
	 * Replaces every non-overlapping occurrence from left to right by calling indexOf on the
	 * shrinking remainder, and returns source unchanged when source or pattern is empty. For
	 * example, source "a.b.c" with pattern "." and replacement "/" appends "a/", then "b/", then
	 * the leftover "c", giving "a/b/c".
	 */
	public static String replaceAll (String source, String pattern, String replacement)
	{
		if (source.length() == 0)
		{
			return source;
		}

		int patternLength = pattern.length();

		if (patternLength == 0)
		{
			return source;
		}

		StringBuffer result = new StringBuffer ();
		int startIndex = source.indexOf (pattern);
		
		if (startIndex != -1)
		{
			do
			{
				if (startIndex != 0)
				{
					// The index arithmetic reduces to startIndex, so this appends the text before
					// the match followed by the replacement.
					result.append (source.substring (0, startIndex - patternLength + pattern.length ()) + replacement);
				}
				else
				{
					result.append( replacement );
				}

				// Dropping everything up to the end of the match makes the next search start after
				// it, so inserted replacement text is never searched again.
				source = source.substring (startIndex + patternLength);
				startIndex = source.indexOf (pattern);
			}
			while (startIndex != -1);
		}

		//see if there was anything left in source
		result.append (source);
		return result.toString();
	}
	
	/**
	 * Tries the name as given, then with a leading slash, and returns the first read that
	 * succeeds, or null if neither does.
	 */
	public final byte[] loadResource(String name)
	{
		String[] modifiedNames = {name, '/' + name};
		byte[] resource = null;
		
		for(int i = 0; i < modifiedNames.length; i++)
		{
			resource = readResource(modifiedNames[i]);
			
			if(resource != null)
				return resource;
		}
		
		return null;
	}
	
	private final byte[] readResource(final String name)
	{
		DataInputStream dis = null;
		try
		{
			// If the resource is missing, the read fails and lands in the empty catch below, so
			// the method returns null instead of throwing.
			dis =  new DataInputStream(getClass().getResourceAsStream(name));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads in 100-byte chunks until the stream returns -1, writing only the n bytes each
			// read delivered.
			byte[] bytes = new byte[100];
			
			int n = dis.read(bytes);
			
			while(n != -1)
			{
				baos.write(bytes, 0, n);
				n = dis.read(bytes);
			}
			
			return baos.toByteArray();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return null;
	}
	
	/**
	 * Any failure, such as a missing file, leaves image null without being reported.
	 */
	public static final Image loadImage(String name){
		Image image = null;
		
		try
		{
			image = Image.createImage(name);
		}
		catch(Exception e)
		{
		}
		
		return image;
	}
	
	public static final Image2D loadImage2D(String name){
		Image2D image = null;
		
		try
		{
			// Loader.load returns the file's root objects, and only the first is kept and cast. If
			// the file does not start with an Image2D, the cast throws and null is returned.
			image = (Image2D) Loader.load(name)[0];
		}
		catch(Exception e)
		{
		}
		

		return image;
	}
	
	/**
	 * Cuts a sprite sheet into width×height frames, row by row and left to right, stored at index
	 * row*columns + column. Columns and rows use integer division, so partial frames at the right
	 * and bottom edges are dropped: a 64×32 sheet with 16×16 frames yields 8 frames.
	 */
	public static final Image2D[] splitImage(String name, int frameCount, int width, int height)
	{
		Image2D[] images = null;
		try
		{
			Image image = Image.createImage(name);
			int imageWidth = image.getWidth();
        	int imageHeight = image.getHeight();
      
        	int columns = imageWidth / width;
        	int rows = imageHeight / height;
        	
        	images = new Image2D[ columns * rows ];
        	
        	int pixelarray[] = new int[width * height];
      	
			Image.createImage(width, height);

			for (int x=0; x<rows; x++) 
			{
				int y = x * height;
	      	
				for (int i=0; i<columns; i++) 
				{
					// Fills the shared buffer with one frame, using a scan length equal to the
					// frame width. createRGBImage with true keeps the alpha channel, which the
					// RGBA format passes into M3G.
					image.getRGB(pixelarray, 0, width, i*width, y, width, height);
					images[x * columns + i] = new Image2D(Image2D.RGBA, Image.createRGBImage(pixelarray, width, height, true));
				}
	    	}
		}
		catch(Exception e)
		{
		}
		return images;
	}
	
	/**
	 * Cuts frames in the same way from an image that is already loaded. Here imagerows counts
	 * frames across and imagecols counts frames down.
	 */
	public static final Image2D[] splitImage(Image image, int rigth, int width, int height)
	{
		Image2D[] images = null;
		try
		{
			int imageWidth = image.getWidth();
        	int imageHeight = image.getHeight();
      
        	int imagerows = imageWidth / width;
        	int imagecols = imageHeight / height;
        	
        	images = new Image2D[ imagerows * imagecols ];
        	
        	int pixelarray[] = new int[width * height];
      	
			Image.createImage(width, height);

			for (int x=0; x<imagecols; x++) 
			{
				int y = x * height;
	      	
				for (int i=0; i<imagerows; i++) 
				{
					image.getRGB(pixelarray, 0, width, i*width, y, width, height);
					images[x * imagerows + i] = new Image2D(Image2D.RGBA, Image.createRGBImage(pixelarray, width, height, true));
				}
	    	}
		}
		catch(Exception e)
		{
		}
		return images;
	}
	
	/**
	 * Shared by all callers: each loadLines replaces it, and getLine reads whatever was loaded
	 * last.
	 */
	public static String[] lines = null;
	
	/**
	 * Clears lines first, loads the resource as text, splits it on newlines with Tokenizer and
	 * strips a trailing carriage return from each line, so CRLF and LF files give the same lines.
	 */
	public static boolean loadLines(String resourceFile){	
		lines = null;
		
		ResourceLoader loader = ResourceLoader.getInstance();
		String config = new String(loader.loadResource(resourceFile));
		
		Tokenizer tokenizer = new Tokenizer(config, '\n');
		// The array size is taken from tokenizer.remaining before any nextToken call, and the loop
		// then takes exactly that many tokens.
		lines = new String[tokenizer.remaining];
		
		for(int i = 0; i < lines.length; i++){
			lines[i] = tokenizer.nextToken();
			
			if(lines[i].endsWith("\r"))
				lines[i] = lines[i].substring(0, lines[i].length()-1);
		}
		
		return true;
	}
	

	
	/**
	 * Returns null for a negative index or before any load; the index must also stay below the
	 * number of loaded lines.
	 */
	public static final String getLine(final int n){
		return n < 0 || lines == null ? null : lines[n];
	}
}
