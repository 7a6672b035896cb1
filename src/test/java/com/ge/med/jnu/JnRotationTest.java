package com.ge.med.jnu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rotations and 3D transforms the oblique and batch views rest on.
 */
public class JnRotationTest {

	/**
	 * This tolerance absorbs rounding in the trig results, for example cos(pi/2), which is not
	 * exactly 0 in double.
	 */
	private static final double EPS = 1e-9;

	private static void assertVec(double x, double y, double z, JnVector3d v) {
		assertEquals(x, v.x, EPS);
		assertEquals(y, v.y, EPS);
		assertEquals(z, v.z, EPS);
	}

	@Test
	public void quaternionRotatesAboutItsAxis() {
		JnQuaternion q = new JnQuaternion();
		JnVector3d out = new JnVector3d();

		// a quarter turn about z takes x to y (right hand rule)
		q.set(new JnVector3d(0, 0, 5), Math.PI / 2);
		// The axis has length 5, yet x still lands on (0,1,0), so only the axis direction counts.
		q.build3dRotationMatrix().transform(new JnVector3d(1, 0, 0), out);
		assertVec(0, 1, 0, out);

		// the same rotation as rotZ
		JnMatrix3d rz = new JnMatrix3d();
		rz.rotZ(Math.PI / 2);
		JnVector3d v = new JnVector3d(0.3, -2, 7);
		JnVector3d a = new JnVector3d();
		rz.transform(v, a);
		q.build3dRotationMatrix().transform(v, out);
		assertVec(a.x, a.y, a.z, out);

		// a third of a turn about (1,1,1) cycles the axes; the axis itself stays fixed
		q.set(new JnVector3d(1, 1, 1), 2 * Math.PI / 3);
		JnMatrix3d m = q.build3dRotationMatrix();
		m.transform(new JnVector3d(1, 0, 0), out);
		assertVec(0, 1, 0, out);
		m.transform(new JnVector3d(2, 2, 2), out);
		assertVec(2, 2, 2, out);
		// lengths and angles are kept
		JnVector3d p = new JnVector3d(1, 2, 3);
		JnVector3d r = new JnVector3d();
		m.transform(p, r);
		assertEquals(p.length(), r.length(), EPS);
	}

	@Test
	public void vectorAndMatrixRules() {
		JnVector3d x = new JnVector3d(1, 0, 0);
		JnVector3d y = new JnVector3d(0, 1, 0);
		assertVec(0, 0, 1, JnVector3d.cross(x, y));
		JnVector3d r = new JnVector3d();
		// This is the output-argument form. Cross is anticommutative, so y x x gives -z.
		JnVector3d.cross(y, x, r);
		assertVec(0, 0, -1, r);
		assertEquals(Math.PI / 2, x.angle(y), EPS);
		assertEquals(0.0, JnVector3d.cross(x, y).dot(x), EPS);
		// (3,4,0) has length 5, so its unit vector is (0.6, 0.8, 0).
		assertVec(0.6, 0.8, 0, new JnVector3d(3, 4, 0).normalize());

		double[] d = {1, 2, 3};
		double[] e = {4, 6, 3};
		double[] diff = new double[3];
		// sub(e, d, out) writes e - d = (3, 4, 0): length 5, squared length 25.
		JnVector3d.sub(e, d, diff);
		assertEquals(5.0, JnVector3d.length(diff), EPS);
		assertEquals(25.0, JnVector3d.dot(diff, diff), EPS);

		// mul composes: rotZ(a) * rotZ(b) = rotZ(a + b)
		JnMatrix3d m1 = new JnMatrix3d();
		m1.rotZ(0.4);
		JnMatrix3d m2 = new JnMatrix3d();
		m2.rotZ(0.5);
		// m1 becomes m1 * m2. Rotations about one axis commute, so this checks the product, not
		// the order.
		m1.mul(m2);
		JnMatrix3d m3 = new JnMatrix3d();
		m3.rotZ(0.9);
		JnVector3d a = new JnVector3d();
		JnVector3d b = new JnVector3d();
		m1.transform(new JnVector3d(1, 2, 3), a);
		m3.transform(new JnVector3d(1, 2, 3), b);
		assertVec(b.x, b.y, b.z, a);
	}

	@Test
	public void voxelToPatientTransformInverts() {
		// voxel axes (0.5 mm, 0.5 mm, 2 mm, tilted) and origin, as built for a volume
		JnMatrix4d vox2ras = new JnMatrix4d();
		// The rows are given in order. The first three columns are the voxel axes and the last
		// column is the origin.
		vox2ras.set(0.5, 0, 0, -100,
				0, 0.5, 0.3, -80,
				0, 0, 2, 40,
				0, 0, 0, 1);
		JnMatrix4d ras2vox = new JnMatrix4d();
		// invert(m) sets this matrix to the inverse of m and leaves m unchanged, since vox2ras is
		// used again below.
		ras2vox.invert(vox2ras);

		double[] p = {10, 20, 5};
		// For voxel (10,20,5): x = 0.5*10 - 100 = -95, y = 0.5*20 + 0.3*5 - 80 = -68.5, z = 2*5 +
		// 40 = 50.
		vox2ras.transform(p);
		assertEquals(-95.0, p[0], EPS);
		assertEquals(-68.5, p[1], EPS);
		assertEquals(50.0, p[2], EPS);
		// transform overwrites the array in place, so p now holds patient coordinates.
		ras2vox.transform(p);
		assertEquals(10.0, p[0], EPS);
		assertEquals(20.0, p[1], EPS);
		assertEquals(5.0, p[2], EPS);

		// inverting in place gives the same matrix back after two inversions
		JnMatrix4d twice = new JnMatrix4d();
		twice.invert(ras2vox);
		double[] q = {1, 1, 1};
		double[] q2 = q.clone();
		twice.transform(q);
		vox2ras.transform(q2);
		assertEquals(q2[0], q[0], EPS);
		assertEquals(q2[1], q[1], EPS);
		assertEquals(q2[2], q[2], EPS);
	}
}
