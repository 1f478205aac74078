import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite whose velocities feed fixed-point accumulators; only whole units reach the Sprite
 * position, through the relative move() call.
 */
public final class PhysicsSprite extends Sprite {
	private boolean enabled;
	public boolean dying;
	private int timeScale;
	private int velocityX, velocityY, remX, remY, stepX, stepY;
	private int accelerationY;
	private int speedLimit;
	private int mode;

	public PhysicsSprite(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
		// The reference pixel sits at the frame centre, so reference-pixel positioning and
		// transforms work about the middle of the frame.
		defineReferencePixel(frameWidth / 2, frameHeight / 2);
		this.enabled = true;
		this.timeScale = 1;
	}

	public final void resetMode(int n) {
		this.mode = n;
	}

	public final void setEnabled(boolean flag) {
		this.enabled = flag;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setAccelerationY(int n) {
		this.accelerationY = n;
	}

	public final void accelerateY(int n) {
		this.accelerationY += n;
	}

	public final void setVelocityX(int velocityX) {
		this.velocityX = velocityX;
	}

	public final void setVelocityY(int velocityY) {
		this.velocityY = velocityY;
	}

	public final int getVelocityY() {
		return this.velocityY;
	}

	public final void setSpeedLimit(int n) {
		this.speedLimit = n;
	}

	public final void update(int dt) {
		// A disabled sprite keeps its fields and remainders unchanged and does not move.
		if (!this.enabled)
			return;
		
		// velocity of the Physics actor in fixed is calculated here
		this.stepX = TorpedoCanvas.fixedDivide(
				TorpedoCanvas.toFixed(0),
				TorpedoCanvas.toFixed(this.timeScale));
		this.stepY = TorpedoCanvas.fixedDivide(
				TorpedoCanvas.toFixed(this.accelerationY),
				TorpedoCanvas.toFixed(this.timeScale));
		
		// change in coordinates
		this.velocityX += TorpedoCanvas.fromFixed(TorpedoCanvas.fixedMultiply(
				this.stepX, dt));
		this.velocityY += TorpedoCanvas.fromFixed(TorpedoCanvas.fixedMultiply(
				this.stepY, dt));
		
		// Zero turns the clamp off; otherwise velocityY is kept within minus to plus speedLimit.
		if (this.speedLimit != 0)
			if (this.velocityY > this.speedLimit)
				this.velocityY = this.speedLimit;
			else if (this.velocityY < -this.speedLimit)
				this.velocityY = -this.speedLimit;
		
		// the mode adds extra time to the horizontal motion only
		int scaledDt = dt;
		// Modes 1 to 8 lengthen the step; any other mode adds nothing. Mode 3 with dt 50 gives
		// 750.
		if (this.mode == 1) {
			scaledDt += 300;
		} else if (this.mode == 2) {
			scaledDt += 500;
		} else if (this.mode == 3) {
			scaledDt += 700;
		} else if (this.mode == 4) {
			scaledDt += 800;
		} else if (this.mode == 5) {
			scaledDt += 900;
		} else if (this.mode == 6) {
			scaledDt += 1000;
		} else if (this.mode == 7) {
			scaledDt += 1100;
		} else if (this.mode == 8) {
			scaledDt += 1500;
		}
		// ACCOUNTS For the change in x per simulation step
		this.remX += TorpedoCanvas.fixedMultiply(TorpedoCanvas.toFixed(this.velocityX),
				scaledDt);
		this.remY += TorpedoCanvas.fixedMultiply(TorpedoCanvas.toFixed(this.velocityY),
				dt);
		// extracts integer part of the change in x and y
		int n = TorpedoCanvas.fromFixed(this.remX);
		int n2 = TorpedoCanvas.fromFixed(this.remY);
		// leaves the rest from that remainder
		this.remX -= TorpedoCanvas.toFixed(n);
		this.remY -= TorpedoCanvas.toFixed(n2);
		// adds the integer change in x and y to the Sprite position
		move(n, n2);
	}
}
