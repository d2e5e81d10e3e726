package com.mitavik.mobile.rtr.idcapture;

/** The class serving as the base class for all native objects. */
class NativeObject
{
	/** Constructs the object with given address. */
	public NativeObject(long pointer) {
		this.pointer = pointer;
	}

	/** Dispose the wrapped native object. */
	public void free()
	{
		// Locking and zeroing the pointer make free() idempotent, so a free() followed by
		// finalize() never destroys the object twice.
		synchronized(this)
		{
			if(pointer != 0)
			{
				destroy(pointer);
				pointer = 0;
			}
		}
	}

	@Override
	public int hashCode() {
		// The hash comes from the address and becomes 0 after free().
		return (int)(pointer % Integer.MAX_VALUE);
	}

	@Override
	public String toString() {
		return "Native object with address: " + pointer;
	}

	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}

	protected long getPointer() {
		return pointer;
	}

	protected native void destroy(long pointer);
	private long pointer;	// Pointer to native object.
}
