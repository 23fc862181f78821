/*
 * Draws a textured quad at a settable position and scale with OpenGL ES 1.0 fixed-function calls.
 * The constructor copies the coordinate and index arrays into direct native-order buffers that
 * draw() hands to GL. Callers set texture, position and size, then call draw() on the GL thread
 * with the model-view matrix current, since draw() loads the identity itself. Position and size
 * keep the Point3f references passed in.
 */
package net.lannedex.zen;

import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Point3f;

public class TileOGL {


	FloatBuffer vertexBuffer;//VERTEX COORDINATES 
	
	float vcoords[] = { -1.0f, -1.0f, 
			1.0f, 1.0f,
			-1.0f,  1.0f, 
			1.0f,  1.0f,  
			1.0f, -1.0f, 
			1.0f, 1.0f,};  

	ShortBuffer indices;       
	short vindices[] = { 
			0,1,
			3,2 };
	FloatBuffer texBuffer; 

	/**
	 * -1 means no texture; draw() then binds nothing and uses whatever is already bound.
	 */
	int texture;

	float tcoords[] = { 0.0f,0.0f, 
			-1.0f,0.0f, 
			-1.0f,1.0f, 
			0.0f,1.0f};

	Point3f position,tileSize;


	public void draw() {
		if (texture>=0) GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
		//blending is going to need it for transparency
		GLES10.glEnable(GLES10.GL_BLEND);
		// Source colour is added unscaled and the destination is scaled by one minus source alpha,
		// which suits colour already multiplied by its alpha.
		GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);

		GLES10.glLoadIdentity();
		GLES10.glTranslatef(position.x, position.y, position.z);
		GLES10.glTranslatef(0.0f, 0.0f, -5.0f); //move into the view volume
		GLES10.glScalef(tileSize.x,tileSize.y, tileSize.z); 
		// Applied to vertices in reverse: rotate 180° about z, scale, then move; vertex (1,1) with
		// size 0.1 at (0.5,0) ends at (0.4,-0.1,-5).
		GLES10.glRotatef(180, 0.0f, 0.0f, 1.0f);

		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texBuffer);
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDrawElements(GLES10.GL_TRIANGLE_STRIP, vindices.length, GLES10.GL_UNSIGNED_SHORT, indices);

		// Client arrays are disabled again so later drawing does not read these buffers.
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

		GLES10.glDisable(GLES10.GL_BLEND);   
	}

	public TileOGL(){
		ByteBuffer vbb = ByteBuffer.allocateDirect(vcoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vcoords);

		ByteBuffer ibb = ByteBuffer.allocateDirect(vindices.length * 2);     
		ibb.order(ByteOrder.nativeOrder());       
		indices=ibb.asShortBuffer();
		indices.put(vindices);     

		ByteBuffer tbb = ByteBuffer.allocateDirect(vcoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texBuffer = tbb.asFloatBuffer();
		texBuffer.put(tcoords);

		// put() left each buffer at its end; GL must read from index 0.
		indices.position(0);
		vertexBuffer.position(0);
		texBuffer.position(0);

		texture = -1;
		tileSize = new Point3f(1.0f,1.0f,1.0f);
		position = new Point3f(0.0f, 0.0f, 0.0f);
	}

	public void addPosition( Point3f offset ){
		// Changes the stored Point3f in place, which also changes any object passed earlier to
		// setPosition.
		position.add( offset );
	}

	public void setTexture( int texture ){
		this.texture=texture;
	}

	public void setPosition( Point3f pos ){
		position = pos;
	}

	public void setSize( Point3f size ){
		tileSize = size;
	}
}//TILEOGL
