/*
 * Wraps a native SoundStretch object held by a long handle. Construction allocates it natively,
 * process passes the handle with file paths and three floats, and delete or finalize frees it when
 * owned.
 */
package com.lorvivia.svoicechange;

public class SoundStretch {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  public SoundStretch(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public SoundStretch() {
    this(wrapperJNI.new_SoundStretch(), true);
  }

  public static long getCPtr(SoundStretch obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        // Ownership is cleared and the handle zeroed, so a second call frees nothing.
        swigCMemOwn = false;
        wrapperJNI.delete_SoundStretch(swigCPtr);
      }

      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public void process(String inputFile, String outputFile, float tempoChange, float pitchSemitones, float rateChange) {
    wrapperJNI.SoundStretch_process(swigCPtr, this, inputFile, outputFile, tempoChange, pitchSemitones, rateChange);
  }

}
