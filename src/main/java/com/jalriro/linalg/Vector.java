/*
 * Immutable 2D vector whose transforming operations build new Vector or PointF objects, converting
 * between point pairs, offsets and displaced points.
 */
package com.jalriro.linalg;

import android.graphics.PointF;

public class Vector {
    public final float i;
    public final float j;

    public Vector(float i, float j){
        this.i = i;
        this.j = j;
    }

    public Vector(PointF origin, PointF terminus){
        this(terminus.x - origin.x, terminus.y - origin.y);
    }

    public float dot(Vector other){
        return this.i * other.i + this.j * other.j;
    }

    public float magnitude(){
        return (float) Math.sqrt(i*i + j*j);
    }

    public Vector normalize(){
        // A zero vector has magnitude 0, so its normalized components come out as NaN.
        float mag = magnitude();
        return new Vector(i / mag, j / mag);
    }

    /**
     * Turns the vector by -90 degrees in the same convention as rotate: (1,0) becomes (0,-1).
     */
    public Vector orthogonal(){
        return new Vector(j, -i);
    }

    public Vector flip(){
        return new Vector(-i, -j);
    }

    /**
     * Uses the standard rotation matrix with theta in radians: rotating (1,0) by pi/2 gives about
     * (0,1).
     */
    public Vector rotate(float theta){
        float s = (float)Math.sin(theta);
        float c = (float)Math.cos(theta);

        return new Vector(
                c * i - s * j,
                s * i + c * j
        );
    }

    public Vector add(Vector other){
        return new Vector(this.i + other.i, this.j + other.j);
    }

    public PointF add(PointF other){
        return new PointF(other.x + this.i, other.y + this.j);
    }

    public Vector scale(float c){
        return new Vector(c * i, c * j);
    }

    /**
     * Compares component-wise through LinAlgUtil.isClose, so a component near zero only matches an
     * exactly equal one.
     */
    public boolean isEqual(Vector other){
        return LinAlgUtil.isClose(i, other.i) && LinAlgUtil.isClose(j, other.j);
    }

}
