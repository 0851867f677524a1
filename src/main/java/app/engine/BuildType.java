/*
 * Defines four named build kinds (LIVE 0, RC 1, WIP 2, BUILDLIVE 3) as label and id pairs,
 * alongside a few shared static fields. applyTransforms treats the label as an array of skeletons
 * and rebuilds each selected skeleton's local matrix for one frame. It samples rotation, scale and
 * translation from the scene's per-bone curves, falling back to the skeleton's stored values at
 * the scene's frameIndex, and composes them into a pooled matrix. Every pooled quaternion and
 * matrix obtained in an iteration is released before the loop moves on.
 */
package app.engine;

import java.io.Serializable;

public final class BuildType {
	public static int[] levelIndices;

	public static FileLoader activeFile;

	/**
	 * The database-table index archive: group table id, file 0 the table's master index and file
	 * column id + 1 a column's index (ColumnIndexLookup, TlsTransport op 7504).
	 */
	public static ArchiveStore archive;

	public static final BuildType live = new BuildType("LIVE", 0);
	public static final BuildType buildLive = new BuildType("BUILDLIVE", 3);
	public static final BuildType rc = new BuildType("RC", 1);
	public static final BuildType wip = new BuildType("WIP", 2);

	public Serializable label;

	public int id;

	public BuildType(String label, int id) {
		this.label = label;
		this.id = id;
	}

	/**
	 * Curve channels per bone are laid out as 0 to 2 rotation, 3 to 5 translation and 6 to 8
	 * scale, and a null curve row or channel keeps the stored value. With a null mask every bone
	 * is updated. Otherwise only bones whose mask entry equals maskValue are updated, so mask must
	 * be at least as long as the skeleton array.
	 */
	public void applyTransforms(SceneLoader scene, int frame, boolean[] mask, boolean maskValue) {
		for (int index = 0; index < ((Skeleton[]) ((Skeleton[]) this.label)).length; ++index) {
			Skeleton skeleton = ((Skeleton[]) ((Skeleton[]) this.label))[index];
			if (mask == null || maskValue == mask[index]) {
				Matrix4 transform = Point3.obtain();
				float rotX = (float) skeleton.inverses[scene.frameIndex][0];
				float rotY = (float) skeleton.inverses[scene.frameIndex][1];
				float rotZ = (float) skeleton.inverses[scene.frameIndex][2];
				if (scene.curves[index] != null) {
					if (scene.curves[index][0] != null) {
						rotX = scene.curves[index][0].sampleAt(frame);
					}

					if (scene.curves[index][1] != null) {
						rotY = scene.curves[index][1].sampleAt(frame);
					}

					if (scene.curves[index][2] != null) {
						rotZ = scene.curves[index][2].sampleAt(frame);
					}
				}

				Quaternion qx = DefinitionLoader.acquire();
				qx.setAxisAngle(1.0F, 0.0F, 0.0F, rotX);
				Quaternion qy = DefinitionLoader.acquire();
				qy.setAxisAngle(0.0F, 1.0F, 0.0F, rotY);
				Quaternion qz = DefinitionLoader.acquire();
				qz.setAxisAngle(0.0F, 0.0F, 1.0F, rotZ);
				// The three axis rotations are multiplied in z, x, y order; changing that order
				// changes the resulting orientation of any bone with more than one non-zero angle.
				Quaternion rotation = DefinitionLoader.acquire();
				rotation.multiply(qz);
				rotation.multiply(qx);
				rotation.multiply(qy);
				Matrix4 rotationMatrix = Point3.obtain();
				rotationMatrix.getClass();
				// Converts the quaternion to a 3x3 rotation in elements 0-2, 4-6 and 8-10, so each
				// group of four holds one column. For example, a 90-degree z rotation (w = z =
				// 0.7071) gives values[1] = 2wz = 1 and values[0] = ww - zz = 0.
				float ww = rotation.w * rotation.w;
				float wx = rotation.w * rotation.x;
				float wy = rotation.w * rotation.y;
				float wz = rotation.w * rotation.z;
				float xx = rotation.x * rotation.x;
				float xy = rotation.x * rotation.y;
				float xz = rotation.x * rotation.z;
				float yy = rotation.y * rotation.y;
				float yz = rotation.y * rotation.z;
				float zz = rotation.z * rotation.z;
				rotationMatrix.values[0] = ww + xx - zz - yy;
				rotationMatrix.values[1] = wz + xy + wz + xy;
				rotationMatrix.values[2] = xz - wy - wy + xz;
				rotationMatrix.values[4] = xy - wz - wz + xy;
				rotationMatrix.values[5] = yy + ww - xx - zz;
				rotationMatrix.values[6] = wx + wx + yz + yz;
				rotationMatrix.values[8] = wy + xz + xz + wy;
				rotationMatrix.values[9] = yz - wx - wx + yz;
				rotationMatrix.values[10] = ww + zz - yy - xx;
				transform.multiply(rotationMatrix);
				qx.release();
				qy.release();
				qz.release();
				rotation.release();
				rotationMatrix.release();
				float scaleX = (float) skeleton.axisLengths[scene.frameIndex][0];
				float scaleY = (float) skeleton.axisLengths[scene.frameIndex][1];
				float scaleZ = (float) skeleton.axisLengths[scene.frameIndex][2];
				if (scene.curves[index] != null) {
					if (scene.curves[index][6] != null) {
						scaleX = scene.curves[index][6].sampleAt(frame);
					}

					if (scene.curves[index][7] != null) {
						scaleY = scene.curves[index][7].sampleAt(frame);
					}

					if (scene.curves[index][8] != null) {
						scaleZ = scene.curves[index][8].sampleAt(frame);
					}
				}

				Matrix4 scaleMatrix = Point3.obtain();
				scaleMatrix.setIdentity();
				scaleMatrix.values[0] = scaleX;
				scaleMatrix.values[5] = scaleY;
				scaleMatrix.values[10] = scaleZ;
				transform.multiply(scaleMatrix);
				scaleMatrix.release();
				float tx = (float) skeleton.translations[scene.frameIndex][0];
				float ty = (float) skeleton.translations[scene.frameIndex][1];
				float tz = (float) skeleton.translations[scene.frameIndex][2];
				if (scene.curves[index] != null) {
					if (scene.curves[index][3] != null) {
						tx = scene.curves[index][3].sampleAt(frame);
					}

					if (scene.curves[index][4] != null) {
						ty = scene.curves[index][4].sampleAt(frame);
					}

					if (scene.curves[index][5] != null) {
						tz = scene.curves[index][5].sampleAt(frame);
					}
				}

				// Translation is written straight into elements 12 to 14 after the scale multiply,
				// replacing whatever the multiplications left there.
				transform.values[12] = tx;
				transform.values[13] = ty;
				transform.values[14] = tz;
				skeleton.localMatrix.set(transform);
				// Both dirty flags are set after the copy so that consumers treat the new local
				// matrix as changed.
				skeleton.localDirty = true;
				skeleton.worldDirty = true;
				transform.release();
			}
		}

	}

	public BuildType() {
	}
}
