/*
 * Moves a value back and forth between a minimum and a maximum at a constant rate per millisecond.
 * It starts at the minimum and reverses direction whenever it passes a bound.
 */
package com.belvaren.funtag.MathModel;

public class LinearPendulumModel
	implements MathModel
{
	private float min_val,max_val,cur_val,speed,direction;

	public LinearPendulumModel(float _min,float _max,float _speed)
	{
		min_val = _min;
		max_val = _max;
		speed = _speed;
		cur_val = min_val;
		direction = speed;
	}
	
	public float get()
	{
		return cur_val;
	}

	public void process(int msec)
	{
		cur_val += direction*msec;
		if(direction > 0.0f && cur_val > max_val)
		{
			// An overshoot is clamped to the bound rather than reflected. For example, with range
			// 0..1 and speed 0.01, a 10 ms step from 0.95 reaches 1.05 and is set to 1.
			cur_val = max_val;
			direction = -speed;
		}
		else if(direction < 0.0f && cur_val < min_val)
		{
			cur_val = min_val;
			direction = speed;
		}
	}
}
