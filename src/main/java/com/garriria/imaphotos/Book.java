/*
 * Renders a photo book as an Android view in which the right-hand page can be dragged and turned
 * with a curl. The add methods decode each image from a resource, content Uri, URL or bitmap. They
 * draw it into a bitmap of the current page size and append it to an ordered page list, so
 * setPageSize and the margin setters must come before the pages they should affect. Touch events
 * reach the static listener and become a corner position in page space (_curr). Each onDraw turns
 * _curr into the fold vertices A, B, C and D, then draws the open spread, the turning sheet, its
 * back and the page it reveals, clipping and mesh-warping page bitmaps and adding shadow and
 * highlight bands. onDraw ends by invalidating itself, so the view redraws continuously.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Page space has its origin at _start, the bottom of the spine on screen, with x growing right and
 * y growing up; the right page spans x 0.._page.x and y 0.._page.y, and every drawing converts
 * back with screen x = _start.x + x and screen y = _start.y - y.
 */
public class Book extends View{
	/**
	 * Returning true consumes every event, so the view keeps receiving the move and up events of a
	 * gesture; the view it is attached to must be a Book or the cast throws.
	 */
	public static OnTouchListener otl = new OnTouchListener() {
		@Override 
		public boolean onTouch(View v, MotionEvent e) {
			Book miv = (Book) v;
			// Down starts a gesture and up ends it. Any other action moves the corner only while
			// touchOn left _touch set; touchOn clears it when no turn is possible, so that gesture
			// is ignored until the next down.
			if(e.getAction() == MotionEvent.ACTION_DOWN)
				miv.touchOn(new ImaPoint((int)e.getX(), (int)e.getY()));
			else if(e.getAction() == MotionEvent.ACTION_UP)
				miv.touchOff();
			else if(miv.isTouchOn())
				// Move
				miv.setCurr(new ImaPoint((int)e.getX(), (int)e.getY()));		
			return true;
        }
	};
	/**
	 * _fold insets the resting corner from the bottom-right page corner, _shadow scales the fold
	 * shadow width in drawShadow, and _border_color outlines every drawn page.
	 */
	private final int _fold = 1, _shadow = 17, _border_color = Color.GRAY;
	// Origin of the page, Base point A D
	private ImaPoint _start = new ImaPoint(370,300);
	/**
	 * Fixed origin point that drawPages stores into pts.
	 */
	private final ImaPoint _zero = new ImaPoint(0,0);
	/**
	 * x is the width and y the height; each page bitmap is created at this size when the page is
	 * added.
	 */
	private ImaPoint _page = new ImaPoint(320, 250);
	/**
	 * When set, drawn stretched over the whole canvas and shown through wherever no revealed page
	 * exists; when null, a page filled with backcolor is drawn there instead.
	 */
	private Bitmap background = null;
	private int backcolor = Color.WHITE;
	/**
	 * Fold vertices in page space, rewritten by calcVertix on every draw: A is the dragged corner,
	 * D is where the fold meets the bottom edge, C is where it meets the top edge, and B is the
	 * turned page's other corner. touchOn reads A.x == -_page.x as "page lies fully turned".
	 */
	private ImaPoint A = new ImaPoint(0, 0), B = new ImaPoint(0, 0),
					   C = new ImaPoint(0, 0), D = new ImaPoint(0, 0);
	/**
	 * The default sits just inside the bottom-right corner, the resting position of an unturned
	 * page.
	 */
	private ImaPoint _curr = new ImaPoint(_page.x-_fold, _fold);
	private boolean _touch = false;
	/**
	 * Pages in reading order. For _selpage at index i, i-1 is the left page of the spread, i+1 is
	 * the back of the sheet being turned and i+2 is the page it reveals.
	 */
	private List<Page> pages = null;
	private Page _selpage = null;	
	/**
	 * Images for grid pages: getOrdenPortada 0 means unplaced, and n ≥ 1 puts the thumbnail in
	 * cell n, counted row by row from the top-left.
	 */
	private List<SelectedImage> globalSelectedList = new ArrayList<SelectedImage>();
	/**
	 * Inset used when photos and logos are placed on a page; grid pages use grid_margin instead,
	 * and grid_size is the side of each square tile.
	 */
	private Rect margin = new Rect(0, 0, 0, 0);
	private Rect grid_margin = new Rect(0, 0, 0, 0);
	private int grid_size = 0;
	
	public Book(Context context) {
		super(context);
		pages = new ArrayList<Page>();
	}
	
	public Book(Context context, AttributeSet attrs) {
		super(context, attrs);
		pages = new ArrayList<Page>();
	}
	
	// Currently this only supports setting a bitmap as background
	public void setBackground(int res) {
		background = BitmapFactory.decodeResource(getContext().getResources(), res);
	}
	
	/**
	 * On an IOException the error text goes to AcDatos.sendError and background keeps its previous
	 * bitmap.
	 */
	public void setBackground(Uri url) {
		try {
			InputStream is = getContext().getContentResolver().openInputStream(url);
			background = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e) {
			AcDatos acda = new AcDatos();
			acda.sendError(e.toString());
		}
	}
	
	public void setBackcolor(int color) {
		backcolor = color;
	}
		
	// Resource addPage
	public void addPage(int color, int res) {
		// Decodes at about page width, renders into a new page, and falls back to an empty page of
		// that color when decoding yields null, so a failed decode still adds a page.
		Bitmap bitmap = getScaledBitmap(color, res, _page.x);
		
		if(bitmap != null)
			addPage(color, bitmap);
		else
			addEmptyPage(color);
		
		// The new page holds its own rendered copy, so the decoded source is recycled once drawn.
		if(bitmap != null)
			bitmap.recycle();
	}
	
	// Uri to file on addPage
	public void addPage(int color, Uri ima) {
		// Same flow as the resource variant, reading the image through the content resolver.
		Bitmap bitmap = getScaledBitmap(color, ima, _page.x);
		
		if(bitmap != null)
			addPage(color, bitmap);
		else
			addEmptyPage(color);
		if(bitmap != null)
			bitmap.recycle();
	}
	
	// Address of image on Internet addPage
	public void addPage(int color, String url) {		
		// Same flow, downloading from url; IOExceptions during download come back as null, so an
		// empty page is added.
		Bitmap bitmap = getScaledBitmap(color, url, _page.x);
		
		if(bitmap != null)
			addPage(color, bitmap);
		else
			addEmptyPage(color);
		if(bitmap != null)
			bitmap.recycle();
	}
	
	// Bitmap addPage
	public void addPage(int color, Bitmap btp) {
		// A null bitmap adds nothing here, unlike the wrappers above, which fall back to an empty
		// page.
		if(btp != null) {
	    	Page pag = new Page(color);
			Canvas bc;
			// RGB_565 has no alpha, so the page color shows only in the margins and the bands left
			// around the fitted photo.
			Bitmap page = Bitmap.createBitmap(_page.x, _page.y, Bitmap.Config.RGB_565);
	        bc = new Canvas(page);
	        bc.drawColor(color);
	        int b_width = btp.getWidth();
			int b_height = btp.getHeight();
			// Square photos take the landscape path. Example: page 320x250, margins 10, photo
			// 800x600 (ratio 1.333): width 300, height 225, top 10 + (250-245)/2 = 12, bottom
			// 250-(10+2) = 238.
			double b_aspect_ratio = (double) b_width/(double) b_height;
			Rect rdst;
			
			if (b_aspect_ratio >= 1.0) {	//horizontal foto
				
				int resized_bitmap_width = (_page.x - (margin.left + margin.right));
				int resized_bitmap_height = (int) (resized_bitmap_width / b_aspect_ratio);
			
				int resized_bitmap_left = margin.left; 
				int resized_bitmap_top = margin.top + ((_page.y - (margin.top + margin.bottom + resized_bitmap_height)) / 2);
				
				rdst = new Rect(
				resized_bitmap_left,
				resized_bitmap_top,
				_page.x - margin.right,
				_page.y - (margin.bottom + (_page.y - (margin.top + margin.bottom + resized_bitmap_height)) / 2));
				
			} else {	//vertical fotos
				// Portrait example: page 320x250, margins 10, photo 600x800 (ratio 0.75): height
				// 230, width 172, left 10 + (320-192)/2 = 74, right 320-(10+64) = 246, so the
				// photo is centred horizontally.
				int resized_bitmap_height = (_page.y - (margin.top + margin.bottom));
				int resized_bitmap_width = (int) (resized_bitmap_height * b_aspect_ratio);
			
				int resized_bitmap_left = margin.left + ((_page.x - (margin.left + margin.right + resized_bitmap_width)) / 2); 
				int resized_bitmap_top = margin.top;
				
				rdst = new Rect(
				resized_bitmap_left,
				resized_bitmap_top,
				_page.x - (margin.right + (_page.x - (margin.left + margin.right + resized_bitmap_width)) / 2),
				_page.y - margin.bottom);
			}				
			// A null source rectangle scales the whole bitmap into rdst.
			bc.drawBitmap(btp, null, rdst, null);
	        pag.setBitmap(page);
	        pages.add(pag);
		}
	}
	
	/**
	 * Holds no bitmap, so drawPage fills its clip area with the color instead.
	 */
	public void addEmptyPage(int color) {
		Page pag = new Page(color);
		pages.add(pag);
	}
	
	
	// Resource addPage of the Logo
	public void addLogoPage(int color, int res) {
		// Decodes at three times the page width, much larger than the square the logo is finally
		// drawn into.
		Bitmap bitmap = getScaledBitmap(color, res, _page.x * 3);
		
		if(bitmap != null)
			addLogoPage(color, bitmap);
		else
			addEmptyPage(color);
	}
	
	// Uri to file on addPage
	public void addLogoPage(int color, Uri ima) {
		Bitmap bitmap = getScaledBitmap(color, ima, _page.x * 3);
		if(bitmap != null)
			addLogoPage(color, bitmap);
		else
			addEmptyPage(color);
	}
	
	// Address of image on Internet addPage
	public void addLogoPage(int color, String url) {		
		Bitmap bitmap = getScaledBitmap(color, url, _page.x * 3);
		if(bitmap != null)
			addLogoPage(color, bitmap);
		else
			addEmptyPage(color);
	}
	
	// Bitmap addPage Logo
	public void addLogoPage(int color, Bitmap btp) {		
		Page pag = new Page(color);
		Canvas bc;
		Bitmap page = Bitmap.createBitmap(_page.x, _page.y, Bitmap.Config.RGB_565);
        bc = new Canvas(page);
        bc.drawColor(color);
		
		// The logo square's side is _page.x/7; with page 320x250 and margins 10 it is 45, giving
		// the rectangle (137,195)-(183,240), centred horizontally and sitting on the bottom
		// margin.
		int scaledLogosize = ((_page.x * 3) / 21);
		int resized_bitmap_left = (_page.x - (margin.left + margin.right + scaledLogosize)) / 2; 
		int resized_bitmap_top = (_page.y - (margin.top + margin.bottom + scaledLogosize));
		Rect rdst = new Rect(
		margin.left + resized_bitmap_left,
		margin.top + resized_bitmap_top,
        _page.x - (margin.right + resized_bitmap_left),
        _page.y - margin.bottom);
		
		// The whole logo is drawn into that square whatever its own aspect ratio.
		bc.drawBitmap(btp, null, rdst, null);
        pag.setBitmap(page);
        pages.add(pag);
		}	
	
	
	// Resource addCover
	public void addCover(int color, int res) {
		// Same decode, fallback and recycle flow as addPage, ending in the full-bleed cover below.
		Bitmap bitmap = getScaledBitmap(color, res, _page.x);
		if(bitmap != null)
			addCover(color, bitmap);
		else
			addEmptyPage(color);
		if(bitmap != null)
			bitmap.recycle();
	}
	
	// Uri to file on addCover
	public void addCover(int color, Uri ima) {
		Bitmap bitmap = getScaledBitmap(color, ima, _page.x);
		if(bitmap != null)
			addCover(color, bitmap);
		else
			addEmptyPage(color);
		if(bitmap != null)
			bitmap.recycle();
	}
	
	// Address of image on Internet addCover
	public void addCover(int color, String url) {
		Bitmap bitmap = getScaledBitmap(color, url, _page.x);
		if(bitmap != null)
			addCover(color, bitmap);
		else
			addEmptyPage(color);
		if(bitmap != null)
			bitmap.recycle();
	}
	
	// Bitmap addCover
	public void addCover(int color, Bitmap btp) {		
		Page pag = new Page(color);
		Canvas bc;
		Bitmap page = Bitmap.createBitmap(_page.x, _page.y, Bitmap.Config.RGB_565);
        bc = new Canvas(page);
        bc.drawColor(color);
        Rect rdst = new Rect(0, 0, _page.x, _page.y);
        bc.drawBitmap(btp, null, rdst, null);
        pag.setBitmap(page);
        pages.add(pag);
	}	
	
	// Scale image from Uri
	private Bitmap getScaledBitmap(int color, Uri ima, int size_screen) {	
		Bitmap bitmap = null;
    	
		try {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
	        bfo.inJustDecodeBounds = true;
	        InputStream is = getContext().getContentResolver().openInputStream(ima);
	        BitmapFactory.decodeStream(is, null, bfo);
	        // The bounds pass has consumed this stream, so a second one is opened for the real
	        // decode.
	        is.close();
	        // If the photo is horizontal then use the width to scale
		    // If the photo is vertical we use the height to scale	
	        int size_bitmap = Math.max(bfo.outWidth, bfo.outHeight);
	        bfo.inJustDecodeBounds = false;
	        // Example: longest side 3264, target 320 gives 10; BitmapFactory rounds this down to a
	        // power of two, 8, yielding a 408-pixel side. An image smaller than the target gives
	        // 0, which decodes at full size.
	        bfo.inSampleSize = (size_bitmap/size_screen);
	        is = getContext().getContentResolver().openInputStream(ima);
	        bitmap = BitmapFactory.decodeStream(is, null, bfo);
	        is.close();
		}
		catch (IOException e) {
			AcDatos acda = new AcDatos();
        	acda.sendError(e.toString());
		}
		return bitmap;
    }
	
	// Escal resource Image
	private Bitmap getScaledBitmap(int color, int res, int size_screen) {	
		BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
		// If just want bondaries
		btmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getContext().getResources(), res, btmapOptions);
		// last we check the image size
		int size_bitmap = Math.max(btmapOptions.outWidth, btmapOptions.outHeight);
		btmapOptions.inJustDecodeBounds = false;
		btmapOptions.inSampleSize = (size_bitmap/size_screen);
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), res, btmapOptions);
		return bitmap;
    }
	
	
	// Escal remote resource Image
	private Bitmap getScaledBitmap(int color, String url, int size_screen) {
		Bitmap bitmap = null;
		
		try {
			// It is a URL
			URL imageUrl = new URL(url);
    		BitmapFactory.Options bfo = new BitmapFactory.Options();
    		bfo.inJustDecodeBounds = true;
    		InputStream is = imageUrl.openConnection().getInputStream();
    		BitmapFactory.decodeStream(is, null, bfo);
    		is.close();
    		// If the photo is horizontal then use the width to scale
    		// If the photo is vertical we use the height to scale
    		int size_bitmap = Math.max(bfo.outWidth, bfo.outHeight);
    		bfo.inJustDecodeBounds = false;
    		bfo.inSampleSize = (size_bitmap/size_screen);
    		is = imageUrl.openConnection().getInputStream();
    		bitmap = BitmapFactory.decodeStream(is, null, bfo);
    		is.close();
    	}
    	catch (IOException e) {
    		AcDatos acda =new AcDatos();
    		acda.sendError(e.toString());
    	}
    	return bitmap;
    }
	
	//Create a Grid page
	public void addGrid(int color, int num_col, int num_row, int pos) {	

		Page pag;
		if(pos < pages.size()-1)
			pag = pages.get(pos);
		else
			pag = new Page(color);
		
		Canvas bc;
		Bitmap page = Bitmap.createBitmap(_page.x, _page.y, Bitmap.Config.RGB_565);
        bc = new Canvas(page);
        bc.drawColor(color);
        
        drawGrid(bc, num_col, num_row);
        pag.setBitmap(page);
        
        if(pos < pages.size()-1)
        	pages.set(pos, pag);
        else
        	pages.add(pag);
	}
	
	//Draw the grid with the thumbs of the selected images
	private void drawGrid(Canvas canvas, int num_col, int num_row) {
		// The leftover width is split into num_col-1 equal gaps, so num_col must be at least 2.
		// Example: page 320, grid margins 10, grid_size 70, 4 columns: (320-300)/3 = 6.
		int tile_width = grid_size;
		int tile_height = grid_size;
		int tile_gap = (_page.x - (grid_margin.left + grid_margin.right + (grid_size * num_col)))/(num_col-1);
		// Counts images already placed, so only the remaining unplaced images are assigned below.
		int thumbs = 0;
		Random rand = null;
		for(SelectedImage img : globalSelectedList) { 
			//Keep tab how much thumbs are assigned
			if(img.getOrdenPortada() != 0)
				thumbs++;
		}		
		// Numbers cells 1..num_col·num_row from scratch, so existing placements must be cleared
		// first, as updateGrid does. With fewer unplaced images than cells, the last cells stay
		// empty.
		if (thumbs < (num_col * num_row)) {
			rand = new Random();
			int order = 1;
			// Assign each cell to a random image not yet assigned
			while (order <= (num_col * num_row) && order <= globalSelectedList.size() - thumbs) {
				// Picks are retried until they hit an unplaced image. The loop ends because
				// unplaced images remain while order stays within the bound. Example: 10 unplaced
				// images and a 3x2 grid assign orders 1..6 to six random images, and four stay at
				// 0.
				int pick = rand.nextInt(globalSelectedList.size());
				if(globalSelectedList.get(pick).getOrdenPortada() == 0) {
					globalSelectedList.get(pick).setOrdenPortada(order);
					order++;
				}
			}
		}
		//Go through the list of images and filter selected photos by order cover
		for(SelectedImage img : globalSelectedList) {
			if(img.getOrdenPortada() != 0) {
				// Example: order 6 with 4 columns gives row 1, column 1.
				int cell_row = (img.getOrdenPortada() - 1) / num_col;
				int cell_col = (img.getOrdenPortada() - 1) % num_col;
				Rect rsrc;
				Bitmap thumb = img.getThumb();				
				if(thumb != null) {	
					int b_width = thumb.getWidth();
					int b_height = thumb.getHeight();
					
					// Centre-crops to a square. Example: a 160x120 thumbnail takes source
					// (20,0)-(140,120).
					if (b_width >= b_height) {	//horizontal images to square mode
						rsrc = new Rect((b_width - b_height)/2, 0, (b_width + b_height)/2, b_height);
					} else {	//vertical images to square mode
						rsrc = new Rect(0, (b_height - b_width)/2, b_width, (b_height + b_width)/2);
					}
					// Rows reuse the column gap. Example with the numbers above: column 2, row 1
					// starts at (10+76·2, 10+76) = (162, 86).
					int di_left = (grid_margin.left + ((tile_width + tile_gap) * cell_col));
					int di_top = (grid_margin.top + ((tile_height + tile_gap) * cell_row));
					int di_right = di_left + tile_width;
					int di_bottom = di_top + tile_height;
					Rect rdst = new Rect(di_left, di_top, di_right, di_bottom);
					canvas.drawBitmap(thumb, rsrc, rdst, null);
				}				
			}
		}		
	}
	
	// Set the thumbs for the grid
	public void setSelectedList(List<SelectedImage> list) {
		// Stored by reference, so drawGrid and updateGrid change getOrdenPortada on the caller's
		// own SelectedImage objects.
		globalSelectedList = list;		
	}
	
	// Set the size of the page
	public void setPageSize(int width, int height) {
		_page = new ImaPoint(width, height);
		// Puts the corner back at rest for the new width; pages added earlier keep their old
		// bitmaps, which the mesh stretches to the new size.
		_curr = new ImaPoint(_page.x - _fold, _fold);
	}	                                                                             	
	
	public void setPosition(int p_x, int p_y) {
		// Screen point of the bottom of the spine, the page-space origin.
		_start = new ImaPoint(p_x, p_y);
	}
	
	public void setMargin(int left, int top, int right, int bottom) {
		margin = new Rect(left, top, right, bottom);
	}
	
	public void setGridMargin(int left, int top, int right, int bottom) {
		grid_margin = new Rect(left, top, right, bottom);
	}
	
	public void setGridSize(int s) {
		grid_size = s;
	}
	
	// New current page from a position
	public void setCurrentPage(int pos) {
		// An index past the end is ignored. Until a page is selected, onDraw draws only the
		// background.
		if(pos < pages.size())
			_selpage = pages.get(pos);
	}
	
	// Set the last point of the gesture
	public void setCurr(ImaPoint p) {
		// Example: _start (370,300) and a touch at (600,280) give _curr (230,20).
		_curr.x = p.x - _start.x;
		_curr.y = _start.y - p.y;
	}
	
	private void calcVertix(int x, int y) {
		// Last point of contact
		A.x = x;
		A.y = y;
		
		// If A is outside of the page, it corrects
		if(A.x >= _page.x) {
			// A corner dragged to or past the right edge falls back to the resting position.
			A.x = _page.x - _fold;
			A.y = _fold;
		}
		// Keeps A within the 45° wedge opening left from the bottom-right corner. Example: width
		// 320, A (300,50) has limit 20, so A.y becomes 20.
		if(A.y >= _page.x - A.x)
			A.y = _page.x - A.x;
		else if(-A.y > _page.x - A.x)
			A.y = A.x - _page.x;		
		
		// Calculates D
		if(Math.sqrt(Math.pow(A.x,2) + Math.pow(A.y, 2))  > _page.x) {
			// The corner cannot be farther from the spine than a page width, the length of the
			// bottom edge, so such points snap to the fully turned position (-_page.x, 0).
			A.x = - _page.x;
			A.y = 0;
		}
		
		// D is the bottom-edge point equidistant from A and the page's bottom-right corner, so the
		// fold is their perpendicular bisector. Example: width 320, A (200,40): (120²-40²)/(2·120)
		// = 53.3, D.x = 253.
		D.x = A.x + (int)((Math.pow(_page.x-A.x, 2) - Math.pow(A.y,2)) / (2 * (_page.x-A.x)));
		D.y = 0;
		
		// Calculates B
		double alpha = (Math.PI/2 - Math.atan((double)A.y / (double)(D.x - A.x)));
		
		// B lies a page height from A, perpendicular to A→D. Example: A (200,40), D (253,0),
		// height 250 give B (351,240).
		B.x = A.x + (int)Math.round(_page.y * Math.cos(alpha));
		B.y = A.y + (int)Math.round(_page.y * Math.sin(alpha));
		
		//Calculates C          		
		C.x = B.x + (int)((Math.pow(_page.x-B.x, 2) - Math.pow((B.y - _page.y), 2)) / (2 * (_page.x-B.x)));
		// C is found on the top edge, equidistant from B and the top-right corner, by the same
		// construction as D. Example: B (351,240) gives 861/-62, truncated to -13, so C =
		// (338,250).
		C.y = _page.y;
		
		// If the fold out of the book, the curve does not exists
		if(B.x > _page.x) {
			// Correct the invalid point B curvature
			B.y = Math.round(((float)(C.y - D.y)/(float)(C.x - D.x))*(_page.x - D.x) + D.y);
			B.x = _page.x;
			// Adjust the other points
			C.y = B.y;
			C.x = B.x;			
		}		
	}
	
	@Override
   	protected void onDraw(Canvas canvas) {
		// Draw order matters: the background goes first so pages and shadows cover it.
		super.onDraw(canvas);
		
       	if(background != null) {
           	Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
           	canvas.drawBitmap(background, null, rect, null);
       	}
       	
       	if(_selpage == null)
       		return;
       	
       	// Calculates the parameters
       	calcVertix(_curr.x, _curr.y);      	
       	
       	// If the fold upper crosses the screen width, correct point B
		if(C.x < 0) {
			// Traced through calcVertix, (-_page.x, -_page.y) yields A (-W,0), B (-W,H), C (0,H),
			// D (0,0): the sheet lying flat on the left page.
			calcVertix(-_page.x, -_page.y);
		}
       	
		// Draws the pages
		drawPages(canvas);
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		
		// Schedules the next frame, so the page follows the finger without other invalidation.
		invalidate();
	}
	   	
   	/**
   	 * Three layouts. On the first page the sheet swings as a flat trapezoid flap. On the
   	 * second-to-last page it does the same with a left page present. Otherwise both spread pages
   	 * lie flat and the sheet curls along the A-B-C-D fold.
   	 */
   	private void drawPages(Canvas canvas)
   	{
   		Rect rect;
   		float [] mesh = new float [8];
   		Path clipPath = new Path();
   		ImaPoint [] pts = new ImaPoint [4];
   		
   		// Controlled by the Corners
   		Page _left_1 = null, _right_1 = null, _left_2 = null, _right_2 = null;   		
   		// Neighbours missing at either end of the list stay null.
   		int index = pages.lastIndexOf(_selpage);   		
   		if(index != 0)
   			_left_1 = pages.get(index - 1);
   		_right_1 = _selpage;
   		if(index + 1 < pages.size())
           	_right_2 = pages.get(index + 1);
   		if(index + 2 < pages.size())
   			_left_2 = pages.get(index + 2);
   		Path pagepath = new Path();
   		
           // The sheet is drawn on the right while A.x ≥ 0 and its back on the left once A.x < 0.
           if(index == 0)
           {    			
           	// Left
			// The third page is only shown if the page is open at the left of point A           	
			if(A.x >= 0)
			{		
				// The flap's outer edge rises topy above and below the page to suggest lift.
				// Example: width 320, A.x 160 gives 40, and the flap lies flat at A.x = 320.
				int topy = (_page.x - A.x)/4;
				
				clipPath.reset();
	    		clipPath.moveTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + A.x, _start.y - _page.y - topy);
	    		clipPath.lineTo(_start.x + A.x, _start.y + topy); 
	    		clipPath.lineTo(_start.x, _start.y);
	    		
	    		mesh[0] = _start.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x + A.x;
	    		mesh[3] = _start.y - _page.y - topy;
	    		mesh[4] = _start.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x + A.x;
	    		mesh[7] = _start.y + topy;
	    		
	    		// A 1x1 bitmap mesh maps the bitmap's top-left, top-right, bottom-left and
	    		// bottom-right to mesh pairs 0-1, 2-3, 4-5 and 6-7 in that order.
	    		drawPage(canvas, _right_1, mesh, clipPath);
			}
			// The first page
			if(_right_2 != null && A.x < 0)
			{
				// The back of the sheet spans |A.x| left of the spine; topy shrinks to 0 as A.x
				// nears -_page.x, so the back lands flat.
				int topy = (_page.x + A.x)/4;
	    		clipPath.reset();
	    		clipPath.moveTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + A.x, _start.y - _page.y - topy);
	    		clipPath.lineTo(_start.x + A.x, _start.y + topy); 
	    		clipPath.lineTo(_start.x, _start.y);
	    		
	    		mesh[0] = _start.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x + A.x;
	    		mesh[3] = _start.y - _page.y - topy;
	    		mesh[4] = _start.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x + A.x;
	    		mesh[7] = _start.y + topy;
	    		
	    		drawPage(canvas, _right_2, mesh, clipPath);

	    		// Light drawing
	    		drawLight(canvas, clipPath);
			}			
			// The second page always appears below the corner
			
			// The clip depends on whether the page is open at the right or left of the center
			if(A.x >= 0) {	//case 1
				// While the flap is on the right, only the strip from A to the right edge shows
				// the page underneath; once the flap has crossed, the whole right page shows it.
				clipPath.reset();
				clipPath.moveTo(_start.x + A.x, _start.y);
				clipPath.lineTo(_start.x + A.x, _start.y - _page.y);
				clipPath.lineTo(_start.x + _page.x, _start.y - _page.y);
				clipPath.lineTo(_start.x + _page.x, _start.y);
				clipPath.lineTo(_start.x + A.x, _start.y);	    		
	    	} else {	//case 2
	    		clipPath.reset();
	    		clipPath.moveTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + _page.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + _page.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y);	
	    	}			
			// With no revealed page and a background set, the background shows through; otherwise
			// the next page, or a backcolor filler page, is drawn.
			if (_left_2 == null  && background != null) {
				// Draw the background
				canvas.save();
				canvas.clipPath(clipPath, Region.Op.INTERSECT);
				rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(background, null, rect, null);
				canvas.restore();
				
			} else { 			
				
				mesh[0] = _start.x;
				mesh[1] = _start.y - _page.y;
				mesh[2] = _start.x + _page.x;
				mesh[3] = _start.y - _page.y;
				mesh[4] = _start.x;
				mesh[5] = _start.y;
				mesh[6] = _start.x + _page.x;
				mesh[7] = _start.y;
			
				if (_left_2 != null)
					drawPage(canvas, _left_2, mesh, clipPath);
				else {
					// If there is no page showing the  with the background color
					Page eip = new Page(backcolor);
					drawPage(canvas, eip, mesh, clipPath);					
				}		
			}
			// Empty gap between page in the case 2
			if (A.x < 0)
				drawRightCentralShadow(canvas);
           } else if(index == pages.size() - 2) {
			// Control the shadow in the last sheet
        	   if (_left_1 != null) {
				// On the second-to-last page index+2 equals pages.size(), so _left_2 is null below
				// and the revealed area shows the background or a filler page; the spread's left
				// page is drawn flat left of the spine.
				pts[0] = _zero;
				pts[1] = new ImaPoint(-_page.x, 0);
				pts[2] = new ImaPoint(-_page.x, _page.y);
				pts[3] = new ImaPoint(0, _page.y);
			
				// If it is the last sheet, does not stretch
				// and is outside of space
				clipPath.reset();
	    		clipPath.moveTo(_start.x-_page.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x-_page.x, _start.y);
	    		clipPath.lineTo(_start.x-_page.x, _start.y-_page.y);
	    		
	    		mesh[0] = _start.x-_page.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x;
	    		mesh[3] = _start.y-_page.y;
	    		mesh[4] = _start.x-_page.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x;
	    		mesh[7] = _start.y;
	    		
	    		drawPage(canvas, _left_1, mesh, clipPath);
			}
			
			// The third page is only shown if the page is open at the left of point A           	
			if(A.x >= 0)
			{		
				int topy = (_page.x - A.x)/4;
				
				clipPath.reset();
	    		clipPath.moveTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + A.x, _start.y - _page.y - topy);
	    		clipPath.lineTo(_start.x + A.x, _start.y + topy); 
	    		clipPath.lineTo(_start.x, _start.y);
	    		
	    		mesh[0] = _start.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x + A.x;
	    		mesh[3] = _start.y - _page.y - topy;
	    		mesh[4] = _start.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x + A.x;
	    		mesh[7] = _start.y + topy;
	    		
	    		drawPage(canvas, _right_1, mesh, clipPath);
			}
			// The first page
			if(_right_2 != null && A.x < 0)
			{
				int topy = (_page.x + A.x)/4;
	    		clipPath.reset();
	    		clipPath.moveTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + A.x, _start.y - _page.y - topy);
	    		clipPath.lineTo(_start.x + A.x, _start.y + topy); 
	    		clipPath.lineTo(_start.x, _start.y);
	    		
	    		mesh[0] = _start.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x + A.x;
	    		mesh[3] = _start.y - _page.y - topy;
	    		mesh[4] = _start.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x + A.x;
	    		mesh[7] = _start.y + topy;
	    		
	    		drawPage(canvas, _right_2, mesh, clipPath);

	    		// Light drawing
	    		drawLight(canvas, clipPath);
			}			
			// The second page always appears below the corner
			
			// The clip depends on whether the page is open at the right or left of the center
			if(A.x >= 0) {	//case 1
				clipPath.reset();
				clipPath.moveTo(_start.x + A.x, _start.y);
				clipPath.lineTo(_start.x + A.x, _start.y - _page.y);
				clipPath.lineTo(_start.x + _page.x, _start.y - _page.y);
				clipPath.lineTo(_start.x + _page.x, _start.y);
				clipPath.lineTo(_start.x + A.x, _start.y);	    		
	    	} else {	//case 2
	    		clipPath.reset();
	    		clipPath.moveTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + _page.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x + _page.x, _start.y);
	    		clipPath.lineTo(_start.x, _start.y);	
	    	}			
			if (_left_2 == null  && background != null) {
				// Draw the background
				canvas.save();
				canvas.clipPath(clipPath, Region.Op.INTERSECT);
				rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(background, null, rect, null);
				canvas.restore();
				
			} else { 			
				
				mesh[0] = _start.x;
				mesh[1] = _start.y - _page.y;
				mesh[2] = _start.x + _page.x;
				mesh[3] = _start.y - _page.y;
				mesh[4] = _start.x;
				mesh[5] = _start.y;
				mesh[6] = _start.x + _page.x;
				mesh[7] = _start.y;
			
				if (_left_2 != null)
					drawPage(canvas, _left_2, mesh, clipPath);
				else {
					// If there is no page showing the  with the background color
					Page eip = new Page(backcolor);
					drawPage(canvas, eip, mesh, clipPath);					
				}		
			}
			//One more shadow if you only have 3 pages
			if (A.x > 0)
				drawLeftCentralShadow(canvas);
           } else {
              if(_left_1 != null) {
				// The left page of the spread lies flat, and nothing is drawn there on the first
				// page.
				pts[0] = _zero;
				pts[1] = new ImaPoint(-_page.x, 0);
				pts[2] = new ImaPoint(-_page.x, _page.y);
				pts[3] = new ImaPoint(0, _page.y);
			
				// If it is the last sheet, does not stretch
				// and is outside of space
				clipPath.reset();
	    		clipPath.moveTo(_start.x-_page.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x, _start.y - _page.y);
	    		clipPath.lineTo(_start.x, _start.y);
	    		clipPath.lineTo(_start.x-_page.x, _start.y);
	    		clipPath.lineTo(_start.x-_page.x, _start.y-_page.y);
	    		
	    		mesh[0] = _start.x-_page.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x;
	    		mesh[3] = _start.y-_page.y;
	    		mesh[4] = _start.x-_page.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x;
	    		mesh[7] = _start.y;
	    		
	    		drawPage(canvas, _left_1, mesh, clipPath);
			} // FALTA EL CASO EN QUE NO HAY PAGINAS ANTERIORES
           	//Cuando hay paginas deja un espacio vacio...
			
			clipPath.reset();
    		// The current right page is drawn whole; the turning sheet and the revealed page are
    		// painted over parts of it afterwards.
    		clipPath.moveTo(_start.x, _start.y);
    		clipPath.lineTo(_start.x, _start.y - _page.y);
    		clipPath.lineTo(_start.x + _page.x, _start.y - _page.y);
    		clipPath.lineTo(_start.x + _page.x, _start.y);
    		clipPath.lineTo(_start.x, _start.y);
    		
    		mesh[0] = _start.x;
    		mesh[1] = _start.y - _page.y;
    		mesh[2] = _start.x + _page.x;
    		mesh[3] = _start.y - _page.y;
    		mesh[4] = _start.x;
    		mesh[5] = _start.y;
    		mesh[6] = _start.x + _page.x;
    		mesh[7] = _start.y;
			
			drawPage(canvas, _right_1, mesh, clipPath);

			// Only the right spine shadow is drawn when index is 2; otherwise both spine shadows
			// are drawn.
			if (index == 2) {
				drawRightCentralShadow(canvas);
			} else if(index == pages.size() - 2) {
				drawLeftCentralShadow(canvas);
			} else {
				drawLeftCentralShadow(canvas);
				drawRightCentralShadow(canvas);
			}		
			
			if (_right_2 != null) {
				// alpha is the angle of A→D in page space. Dpage sits a page width from A along
				// it, and Cpage a page height perpendicular, so the back page is laid as a full
				// rectangle starting at A.
				double alpha = Math.atan(((double)(D.y - A.y)/(double)(D.x - A.x)));
				ImaPoint Dpage = new ImaPoint();	
				Dpage.y = Math.round(A.y + (float)Math.sin(alpha) * _page.x);
				Dpage.x = Math.round(A.x + (float)Math.cos(alpha) * _page.x);
				
				ImaPoint Cpage = new ImaPoint();
				Cpage.y = (int)(Dpage.y + (float)Math.cos(alpha) * _page.y);
				Cpage.x = (int)(Dpage.x - (float)Math.sin(alpha) * _page.y);
		    		
		    		clipPath.reset();
		    		clipPath.moveTo(_start.x + D.x, _start.y - D.y);
		    		clipPath.lineTo(_start.x + A.x, _start.y - A.y);
		    		clipPath.lineTo(_start.x + B.x, _start.y - B.y);
		    		clipPath.lineTo(_start.x + C.x, _start.y - C.y);
		    		clipPath.lineTo(_start.x + D.x, _start.y - D.y);
		    		
		    		// The back bitmap's left edge maps to A–B, the sheet's outer edge, and the
		    		// D-A-B-C clip trims it to the folded part.
		    		mesh[0] = _start.x+B.x;
		    		mesh[1] = _start.y - B.y;
		    		mesh[2] = _start.x+Cpage.x;
		    		mesh[3] = _start.y - Cpage.y;
		    		mesh[4] = _start.x+A.x;
		    		mesh[5] = _start.y - A.y;
		    		mesh[6] = _start.x+Dpage.x;
		    		mesh[7] = _start.y - Dpage.y;
		    		
		    		drawPage(canvas, _right_2, mesh, clipPath);
		    		
		    		// Light drawing
		    		drawLight(canvas, clipPath);
		    		
		    		// Triangle shadow
		    		if(A.x + _page.x > 10)
		    			drawTriangleShadow(canvas);
			}
			
			// The area between the fold line C–D and the right edge is where the sheet has lifted
			// off, so the revealed page is drawn there.
			clipPath.reset();
			clipPath.moveTo(_start.x + D.x, _start.y - D.y);
			clipPath.lineTo(_start.x + C.x, _start.y - C.y);
			clipPath.lineTo(_start.x + _page.x, _start.y - _page.y);
			clipPath.lineTo(_start.x + _page.x, _start.y);
			clipPath.lineTo(_start.x + D.x, _start.y - D.y);
			
			if (_left_2 == null  && background != null)
       		{
       			// Draw the background
       			canvas.save();
				canvas.clipPath(clipPath, Region.Op.INTERSECT);
       			rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(background, null, rect, null);
				canvas.restore();
       		}
       		else
       		{        			
	    		mesh[0] = _start.x;
	    		mesh[1] = _start.y - _page.y;
	    		mesh[2] = _start.x + _page.x;
	    		mesh[3] = _start.y - _page.y;
	    		mesh[4] = _start.x;
	    		mesh[5] = _start.y;
	    		mesh[6] = _start.x + _page.x;
	    		mesh[7] = _start.y;	    		
	    		
	    		if (_left_2 != null)
	    			drawPage(canvas, _left_2, mesh, clipPath);
	    		else {
					// If there is no page showing the  with the background color
					Page eip = new Page(backcolor);
					drawPage(canvas, eip, mesh, clipPath);					
				}
       		}
			// Within 10 px of the far left, the turn counts as finished and the spine shadows are
			// added.
			if (A.x + _page.x < 10 ){
				drawLeftCentralShadow(canvas);	
				if(index != pages.size() - 4) {
					drawRightCentralShadow(canvas);
				}
			}	
			// Shadows
			drawShadow(canvas);
           }
   	}
   
	/**
	 * Finds the centre of a circle of radius r through (x1,y1) and (x2,y2). Centres lie on the
	 * points' perpendicular bisector, so substituting it into the circle equation leaves a
	 * quadratic in cx. y1 must differ from y2, since every term divides by y1-y2. Candidate
	 * circles are drawn on canvas in yellow. The result is null when the points are more than 2r
	 * apart.
	 */
	private Pair<Double, Double> getCenter(double x1, double y1, double x2, double y2, double r, Canvas canvas)
   	{
		// x1, y1 a
   		// x2, y2 D
		// r size of the arc
   		double cy = (y1+y2)/2 + (x1*x1-x2*x2)/(2*(y1-y2));
   		// Coefficients of (cx-x1)² + (intercept - m·cx - y1)² = r², with m = (x1-x2)/(y1-y2); a is
   		// at least 1, so quadRoots never divides by zero.
   		double a = 1+((x1-x2)/(y1-y2))*((x1-x2)/(y1-y2));
   		double b = -2*x1 - 2*cy*((x1-x2)/(y1-y2)) + 2*y1*((x1-x2)/(y1-y2));
   		double c = x1*x1+y1*y1-y1*((x1*x1-x2*x2)/(y1-y2)) -y1*(y1+y2) + cy*cy-r*r;

   		List<Double> roots = quadRoots(a, b, c);

		Paint p = new Paint();
		p.setColor(Color.YELLOW);
		p.setStrokeWidth(12);

   		Pair<Double, Double> center;
   		// We determine the coordinates of the possible centers
   		if(roots.isEmpty()) {
   			Log.v("center", "null");
   			center = null;
   		} else {
   			double cx;
   			if(roots.size() == 1) {
   				// The roots were equal, is a point
   				cx = roots.get(0);
   			} else {
   				// The first root is used unless it lies right of both points, in which case the
   				// second is taken.
   				cx = roots.get(0);
				canvas.drawCircle((float)cx, (float)((x1*x1-x2*x2)/(2*(y1-y2)) + (y1+y2)/2 - (x1-x2)/(y1-y2)*cx), (float)r, p);
				if(cx > x1 && cx > x2) {
					cx = roots.get(1);
					canvas.drawCircle((float)cx, (float)((x1*x1-x2*x2)/(2*(y1-y2)) + (y1+y2)/2 - (x1-x2)/(y1-y2)*cx), (float)r, p);
				}
   			}
			cy = (x1*x1-x2*x2)/(2*(y1-y2)) + (y1+y2)/2 - cx*((x1-x2)/(y1-y2));
			Log.v("cx, cy", cx + ", " + cy);
   			center = Pair.create(cx, cy);
   		}

   		return center;
   	}

	/**
	 * Returns roots with the + root first, a single root when the discriminant is within ±0.00001
	 * of zero, and an empty list when it is negative.
	 */
	private List<Double> quadRoots(double a, double b, double c)
	{
		List<Double> list = new ArrayList<Double>();

		double disc = b*b-4*a*c;
		Log.v("a b c disc", a+" "+b+" "+c+" "+disc+" ");
		if(disc > -0.00001 && disc < 0.00001)
		{
			list.add((-b/(2*a)));
			Log.v("roots", String.valueOf(list.get(0)));
		}
		else
		if(disc > 0)
		{
			list.add(((-b) + Math.sqrt(disc))/(2*a));
			list.add(((-b) - Math.sqrt(disc))/(2*a));
			Log.v("roots", String.valueOf(list.get(0))+" "+String.valueOf(list.get(1)));
		}

		return list;
	}

   	/**
   	 * Bitmap pages are warped into the mesh and trimmed by the clip; colour-only pages just fill
   	 * the clip.
   	 */
   	private void drawPage(Canvas canvas, Page page, float [] mesh, Path clipPath)
   	{
   		if(page.isBitmap())
   		{
			drawImage(canvas, page, mesh, clipPath);
			drawPolyBorder(canvas, page.getColor(), clipPath); // Draws the outline of the clip in use; these lines go with the mask
   		}
   		else
   		{
   			drawPoly(canvas, page.getColor(), clipPath);
   			drawPolyBorder(canvas, page.getColor(), clipPath);
   		}
   	}
   
   	/**
   	 * Paints a faint white line (alpha 0x1f, 10 px) along the crease from C to D, clipped to the
   	 * given area, as a highlight.
   	 */
   	private void drawLight(Canvas canvas, Path clipPath)
   	{
   		ImaPoint puntoA = new ImaPoint(_start.x+C.x, _start.y-C.y);
   		ImaPoint puntoB = new ImaPoint(_start.x+D.x, _start.y-D.y);
   		Paint paint = new Paint();
		paint.setDither(true);
		paint.setColor(0x1fffffff);
		paint.setStrokeWidth(10);
		
		canvas.save();
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		canvas.drawLine(puntoA.x, puntoA.y, puntoB.x, puntoB.y, paint);
		canvas.restore();
   	}
   	
   	// Creates the shade of the edge of left at the beginning of the page 
   	private void drawLeftCentralShadow(Canvas canvas) {
		Paint paint2 = new Paint();
		paint2.setDither(true);
		paint2.setStyle(Paint.Style.FILL);
        // Band width is _page.x/15 in integer division, so 320 gives 21.
        float sombra = _page.x/15;
        
        Path path = new Path();
		path.reset();
		path.moveTo(_start.x - sombra, _start.y);
		path.lineTo(_start.x, _start.y);
    	path.lineTo(_start.x, _start.y - _page.y);        	
    	path.lineTo(_start.x - sombra, _start.y - _page.y);        	
    	path.lineTo(_start.x - sombra, _start.y);
    	
    	// Fades from transparent at the outer edge to dark grey at the spine.
    	paint2.setShader(new LinearGradient(_start.x - sombra, _start.y, _start.x, _start.y, Color.parseColor("#00FFFFFF"), Color.parseColor("#BB3F3F3F"), Shader.TileMode.MIRROR));
		canvas.drawPath(path, paint2);
	}
   	
   	// Creates the shade on the right edge of the page 
   	private void drawRightCentralShadow(Canvas canvas) {
		Paint paint2 = new Paint();
		paint2.setDither(true);
		paint2.setStyle(Paint.Style.FILL);
        float sombra = _page.x/15;
        
        Path path = new Path();
		path.reset();
		path.moveTo(_start.x, _start.y);
		path.lineTo(_start.x + sombra, _start.y);
    	path.lineTo(_start.x + sombra, _start.y - _page.y);        	
    	path.lineTo(_start.x, _start.y - _page.y);
    	path.lineTo(_start.x, _start.y);
    	
    	// Mirror of the left band: darkest at the spine, fading to the right.
    	paint2.setShader(new LinearGradient(_start.x, _start.y, _start.x + sombra, _start.y, Color.parseColor("#BB3F3F3F"), Color.parseColor("#00FFFFFF"), Shader.TileMode.MIRROR));
		canvas.drawPath(path, paint2);
	}
	
   	// Left created shade the triangle formed by the leg of the page (DB)
   	// Take similar to drawShadow
	private void drawTriangleShadow(Canvas canvas) {
		float [] mesh = new float [8];
   		Path clipPath = new Path();
		// The texture is redrawn from a drawable for each mesh and recycled at the end of every
		// call.
		Bitmap texture = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
		Canvas textureBuilder = new Canvas(texture);
		
		float mAlpha = 0,	bAlpha = 0;
		mAlpha = 255 / ((float)(_page.x*2));
		bAlpha = -mAlpha * (float)(_start.x - _page.x);
		
		// Example: width 320 gives 16; once A.x passes 80% of the width it shrinks proportionally,
		// so A.x 300 gives 1.
		int wShadow = _page.x/20;
		
		if(A.x > 0) {
			if (((float)A.x / (float)_page.x) > 0.8)	//If it takes 80% of condition allows degeneration shadow function of A
				wShadow = (_page.x-A.x)*wShadow/_page.x;
		}
		
		double alpha;
		// Guards the vertical-fold case, where A.x equals D.x.
		if (D.x - A.x != 0) {
			alpha = (Math.atan(((double)(D.y - A.y)/(double)(D.x - A.x))));
		} else {
			alpha = 1;
		}
				
		ImaPoint Dpage = new ImaPoint();	
		Dpage.y = Math.round(A.y + (float)Math.sin(alpha) * _page.x);
		Dpage.x = Math.round(A.x + (float)Math.cos(alpha) * _page.x);
		
		ImaPoint Cpage = new ImaPoint();
		Cpage.y = (int)(Dpage.y + (float)Math.cos(alpha) * _page.y);
		Cpage.x = (int)(Dpage.x - (float)Math.sin(alpha) * _page.y);
		
		clipPath.reset();
		clipPath.moveTo(_start.x + D.x, _start.y - D.y);
		clipPath.lineTo(_start.x + A.x, _start.y - A.y);
		clipPath.lineTo(_start.x + B.x, _start.y - B.y);
		clipPath.lineTo(_start.x + C.x, _start.y - C.y);
		clipPath.lineTo(_start.x + D.x, _start.y - D.y);

		float mCD, cCD;
		// Slope in screen coordinates with the sign reversed, so the line through C and D reads y
		// = -mCD·x - cCD.
		if((C.x) == (D.x))
			mCD = 0;
		else
			mCD = (float)((_start.y - D.y) - (_start.y - C.y))/ (float)((_start.x + C.x) - (_start.x + D.x));
		
		cCD = -mCD*(_start.x + C.x) - (_start.y - C.y);

		// calculation of the size of the shade to intercept the leg turned. In case there is or can reduce
		ImaPoint proyC = new ImaPoint();
		proyC.y = 0;
		// proyC and proyD are where that line crosses the canvas top and bottom, extending the
		// crease over the full height.
		proyC.x = (int) (-(proyC.y + cCD)/mCD);

		// Calculate the transformation mesh
		ImaPoint proyD = new ImaPoint();
		proyD.y = canvas.getHeight();
    	proyD.x = (int) (-(proyD.y + cCD)/mCD);
    	
    	// Need to update the texture each time we create a new
		Drawable shader = getContext().getResources().getDrawable(R.drawable.gradient_triangle_shadow_left);
		shader.setBounds(0, 0, textureBuilder.getWidth(), textureBuilder.getHeight());
		shader.draw(textureBuilder);

		// The first texture spans from the left page's outer edge to wShadow short of the crease
		// line.
		mesh[0] = _start.x - _page.x;
    	mesh[1] = 0;
    	mesh[2] = proyC.x - wShadow;
    	mesh[3] = proyC.y;
    	mesh[4] = _start.x - _page.x;
    	mesh[5] = canvas.getHeight();
    	mesh[6] = proyD.x - wShadow;
    	mesh[7] = proyD.y;
		
		canvas.save();
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		canvas.drawBitmapMesh(texture, 1, 1, mesh, 0, null, 0, null);
		canvas.restore();
		
		// Now we have the right side
		shader = getContext().getResources().getDrawable(R.drawable.gradient_triangle_shadow_right);		
		shader.setBounds(0, 0, textureBuilder.getWidth(), textureBuilder.getHeight());
		shader.draw(textureBuilder);
		
		// The second texture fills the wShadow-wide band just left of the crease; both are clipped
		// to the folded quad.
		mesh[0] = proyC.x - wShadow;
    	mesh[1] = proyC.y;
    	mesh[2] = proyC.x;
    	mesh[3] = proyC.y;
    	mesh[4] = proyD.x - wShadow;
    	mesh[5] = proyD.y;
    	mesh[6] = proyD.x;
    	mesh[7] = proyD.y;
		
		canvas.save();
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		canvas.drawBitmapMesh(texture, 1, 1, mesh, 0, null, 0, null);
		canvas.restore();
		texture.recycle();
	}
   
	/**
	 * Draws three gradient bands from one texture: along the edge A–B, under the fold line A–D,
	 * and beside C–D.
	 */
	private void drawShadow(Canvas canvas) {
		float [] mesh = new float [8];
   		Path clipPath = new Path();
		Bitmap texture = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
		Canvas textureBuilder = new Canvas(texture);
		
		Paint paint = new Paint();
		paint.setDither(true);
		
		float sombra;
		// horizontal shadow A B
		sombra = 1.5f * (_shadow * (_page.x - Math.abs(_curr.x)))/_page.x;
		Drawable shader_ab = getContext().getResources().getDrawable(R.drawable.gradient_shadow_horizontal);
		shader_ab.setBounds(0, 0, textureBuilder.getWidth(), textureBuilder.getHeight());
		shader_ab.draw(textureBuilder);
		
		clipPath.reset();
		clipPath.moveTo(_start.x+A.x - sombra, _start.y - A.y);
		clipPath.moveTo(_start.x+A.x, _start.y - A.y);
		clipPath.lineTo(_start.x+B.x, _start.y - B.y);
		clipPath.lineTo(_start.x+B.x - sombra, _start.y - B.y);
		clipPath.lineTo(_start.x+A.x - sombra, _start.y - A.y);		
		
		mesh[0] = _start.x+B.x - sombra;
		mesh[1] = _start.y-B.y;
		mesh[2] = _start.x+B.x;
		mesh[3] = _start.y-B.y;
		mesh[4] = _start.x+A.x - sombra;
		mesh[5] = _start.y-A.y;
		mesh[6] = _start.x+A.x;
		mesh[7] = _start.y-A.y;
		
		canvas.save();
		canvas.drawBitmapMesh(texture, 1, 1, mesh, 0, null, 0, null);
		canvas.restore();
		
		// Vertical shadow of the fold AD 
		// Right part
				
		// If A.x == D.x this is 0, to prevent the calculation this way are different
		float mAD, bAD;
		// Same sign convention as the C–D line in drawTriangleShadow, through A shifted right by
		// sombra.
		if((A.x) == (D.x))
			mAD = 0;
		else
			mAD = (float)((_start.y - D.y) - (_start.y - A.y))/ (float)((_start.x + A.x + sombra) - (_start.x + D.x + sombra));
		
		bAD = -mAD*(_start.x + A.x + sombra) - (_start.y - A.y);
		
		clipPath.reset();
		clipPath.moveTo(_start.x + A.x, _start.y - A.y + sombra);
		clipPath.moveTo(_start.x + A.x, _start.y - A.y);
		clipPath.lineTo(_start.x + D.x, _start.y - D.y);
		clipPath.lineTo(_start.x + D.x, _start.y - D.y + sombra);		
		clipPath.lineTo(_start.x + A.x, _start.y - A.y + sombra);
		
		// The band hangs sombra pixels below A–D on screen.
		mesh[0] = _start.x+D.x;
		mesh[1] = _start.y-D.y + sombra;
		mesh[2] = _start.x+D.x;
		mesh[3] = _start.y-D.y;
		mesh[4] = _start.x+A.x;
		mesh[5] = _start.y-A.y + sombra;
		mesh[6] = _start.x+A.x;
		mesh[7] = _start.y-A.y;
		
		canvas.save();
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		canvas.drawBitmapMesh(texture, 1, 1, mesh, 0, null, 0, null);
		canvas.restore();
		
		// Horizontal shadow of the fold CD (lower part of the tail)
		sombra *= 3;
		float mCD, bCD;
		if((C.x) == (D.x))
			mCD = 0;
		else
			mCD = (float)((_start.y - D.y) - (_start.y - C.y))/ (float)((_start.x + C.x + sombra) - (_start.x + D.x + sombra));
		
		bCD = -mCD*(_start.x + C.x + sombra) - (_start.y - C.y);
		
		clipPath.reset();
		clipPath.moveTo(_start.x + C.x, _start.y - C.y);
		// When C shifted by sombra would pass the right page edge, the band starts where the
		// shifted line meets that edge, so the shadow stops at the page.
		if(-(_start.y - C.y + bCD)/mCD > _start.x + _page.x) {
			clipPath.moveTo(_start.x + _page.x, _start.y - _page.y);
			clipPath.moveTo(_start.x + _page.x, -mCD*(_start.x + _page.x) - bCD);
		}
		else
			clipPath.moveTo(_start.x + C.x + sombra, _start.y - C.y);
		clipPath.lineTo(_start.x + D.x + sombra, _start.y - D.y);
		clipPath.lineTo(_start.x + D.x, _start.y - D.y);
		clipPath.lineTo(_start.x + C.x, _start.y - C.y);
		
		mesh[0] = _start.x+C.x + sombra;
		mesh[1] = _start.y-C.y;
		mesh[2] = _start.x+C.x;
		mesh[3] = _start.y-C.y;
		mesh[4] = _start.x+D.x + sombra;
		mesh[5] = _start.y-D.y;
		mesh[6] = _start.x+D.x;
		mesh[7] = _start.y-D.y;
		
		canvas.save();
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		canvas.drawBitmapMesh(texture, 1, 1, mesh, 0, null, 0, null);
		canvas.restore();
		texture.recycle();
	}
	
	/**
	 * Fills the clip outline with the page color.
	 */
	private void drawPoly(Canvas canvas, int color, Path clipPath) {
   		Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);
		canvas.drawPath(clipPath, p);		
   	}
	
	/**
	 * The outline always uses _border_color.
	 */
	private void drawPolyBorder(Canvas canvas, int color, Path clipPath) {
   		Paint p = new Paint();
		p.setColor(_border_color);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawPath(clipPath, p);		
   	}
   
   	private void drawImage(Canvas canvas, Page page, float [] mesh, Path clipPath)
   	{
		//Must record the canvas to clip in order not to affect the rest of drawing
		canvas.save();
		// recorta el clipPath
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		// dibuja el bitmap seccionado por el clip
		canvas.drawBitmapMesh(page.getBitmap(), 1, 1, mesh, 0, null, 0, null);
		canvas.restore();
   	}
   
   	public void touchOn(ImaPoint p)
   	{
   		_touch = true;
   		
   		if(_selpage == null)
       		return;
   		
   		// Touch point in page space, compared with the spine at x = 0.
   		ImaPoint currTmp = new ImaPoint(p.x-_start.x, _start.y-p.y);
   		int index = pages.lastIndexOf(_selpage);
   		
   		if(currTmp.x > 0)
   		{
   			// A touch right of the spine while the sheet lies fully turned advances two pages to
   			// the next spread, with the corner at rest. Example: with 6 pages, index 2 moves to 4,
   			// but index 4 cannot advance, so the touch is dropped.
   			if(A.x == -_page.x && index + 2 + 1 < pages.size())
   			{
   				_selpage = pages.get(index + 2);
   				_curr.x = _page.x - _fold;
   				_curr.y = _fold;
   			}
   			else if(A.x == -_page.x && index + 2 + 1 >= pages.size())
   				_touch = false;
   		}
   		else
   		{
   			// A touch left of the spine with the sheet not turned steps back two pages and puts
   			// the corner on the fully turned position, so the previous sheet is dragged back. On
   			// the first page the touch is dropped.
   			if(A.x != -_page.x && index - 2 >= 0)
   			{
   				_selpage = pages.get(index - 2);
   				_curr.x = -_page.x;
   				_curr.y = -_page.y;
   			}
   			else if(A.x != -_page.x && index == 0)
   				_touch = false;
   		}
   		
   		// Only accepted touches move the corner.
   		if(_touch)
   			setCurr(p);
   	}
   	
   	public boolean isTouchOn()
   	{
   		return _touch;
   	}
   	
   	public void touchOff()
   	{
   		_touch = false;
   		
   		if(_selpage == null)
       		return;
   		
   		// On release the sheet snaps, without animation, back to rest if the corner is right of
   		// the spine, or fully turned otherwise.
   		if(_curr.x > 0)
   		{
   			_curr.x = _page.x - _fold;
   			_curr.y = _fold;
   		}
   		else
   		{
   			_curr.x = -_page.x;
   			_curr.y = -_page.y;
   		}
   	}
   	
   	// Updates the grid
   	public void updateGrid(int color, int num_col, int num_row, int pos) {
   		// Clearing every placement makes addGrid reassign all cells at random, so each update
   		// reshuffles the grid.
   		for(SelectedImage img : globalSelectedList) {
   			//Reset current assignations
   			img.setOrdenPortada(0);
   		}
   		addGrid(color, num_col, num_row, pos);
	}
   
}
