/*
 * Reads and writes a five-slot FlatBuffers table: an inline int version struct, an info table, an
 * int vector of services, a long session uuid and an int vector of features. Vectors and the info
 * table must be finished before startSessionTable, because the builder cannot nest objects. The
 * add calls then go between startSessionTable and endSessionTable.
 */
package com.obsatro.audio.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class SessionMessage extends Table {
  public SessionMessage() {
    super();
  }

  /**
   * Number of entries in the vector read by {@link #getFeatureAt}.
   */
  public int getFeaturesLength() {
    int o = __offset(12);
    return o != 0 ? __vector_len(o) : 0;
  }

  public int getServiceAt(int j) {
    int o = __offset(8);
    // No bounds check; j must stay below the count given by getServicesLength.
    return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
  }

  public int getFeatureAt(int j) {
    int o = __offset(12);
    // No bounds check; j must stay below the count given by getFeaturesLength.
    return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
  }

  /**
   * Elements are added last to first because the builder writes downward, so data[0] ends at the
   * lowest address and reads back as index 0; an empty array gives a zero-length vector.
   */
  public static int createIntVector(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
    return builder.endVector();
  }

  public static void startSessionTable(FlatBufferBuilder builder) {
    builder.startTable(5);
  }

  public static void addVersion(FlatBufferBuilder builder, int version) {
    // Writes only the struct's offset, so IntStruct.createValue must be the call just before this
    // one, because FlatBuffers structs have to sit inline in the table.
    builder.addStruct(0, version, 0);
  }

  public static void addSessionUuid(FlatBufferBuilder builder, long sessionUuid) {
    builder.addLong(3, sessionUuid, 0L);
  }

  public static int endSessionTable(FlatBufferBuilder builder) {
    int end = builder.endTable();
    // Vtable offsets 4, 6 and 8 are slots 0 to 2, so version, info and services are required,
    // while the uuid and features may be absent.
    builder.required(end, 4);
    builder.required(end, 6);
    builder.required(end, 8);
    return end;
  }

  public static int createIntVectorCopy(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
    return builder.endVector();
  }

  public static void addInfo(FlatBufferBuilder builder, int info) {
    builder.addOffset(1, info, 0);
  }

  public static void addServices(FlatBufferBuilder builder, int services) {
    builder.addOffset(2, services, 0);
  }

  public static void addFeatures(FlatBufferBuilder builder, int features) {
    builder.addOffset(4, features, 0);
  }

  public AudioNameTable readInfo(AudioNameTable audioName) {
    int o = __offset(6);
    return o != 0 ? audioName.wrap(__indirect(o + bb_pos), bb) : null;
  }

  public IntStruct getVersion() {
    return readVersion(new IntStruct());
  }

  public IntStruct readVersion(IntStruct intStruct) {
    int o = __offset(4);
    // Structs sit inline, so the struct is wrapped at the field position itself, whereas readInfo
    // follows a stored offset with __indirect.
    return o != 0 ? intStruct.wrapAt(o + bb_pos, bb) : null;
  }

  public AudioNameTable getInfo() {
    return readInfo(new AudioNameTable());
  }

  /**
   * Number of entries in the vector read by {@link #getServiceAt}.
   */
  public int getServicesLength() {
    int o = __offset(8);
    return o != 0 ? __vector_len(o) : 0;
  }

  public long getSessionUuid() {
    int o = __offset(10);
    return o != 0 ? bb.getLong(o + bb_pos) : 0;
  }
}
