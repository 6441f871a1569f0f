package lombok.libs.org.objectweb.asm.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import lombok.libs.org.objectweb.asm.AnnotationVisitor;
import lombok.libs.org.objectweb.asm.Attribute;

import org.junit.Test;

public class MemberNodeTest {

	@Test
	public void recordsAnnotationsByVisibilityAndAttributesInOrder() {
		MemberNode node = new MemberNode() {
		};
		assertNull(node.visibleAnnotations);
		assertNull(node.invisibleAnnotations);
		assertNull(node.attrs);

		AnnotationVisitor visible = node.visitAnnotation("Ljava/lang/Deprecated;", true);
		visible.visit("since", "1.0");
		assertEquals(1, node.visibleAnnotations.size());
		assertNull(node.invisibleAnnotations);
		AnnotationNode stored = (AnnotationNode) node.visibleAnnotations.get(0);
		assertSame(visible, stored);
		assertEquals("Ljava/lang/Deprecated;", stored.desc);
		assertEquals(Arrays.asList("since", "1.0"), stored.values);

		node.visitAnnotation("LHidden;", false);
		node.visitAnnotation("LHiddenToo;", false);
		assertEquals(2, node.invisibleAnnotations.size());
		assertEquals("LHiddenToo;", ((AnnotationNode) node.invisibleAnnotations.get(1)).desc);

		Attribute first = new Attribute("First") {
		};
		Attribute second = new Attribute("Second") {
		};
		node.visitAttribute(first);
		node.visitAttribute(second);
		assertEquals(Arrays.asList(first, second), node.attrs);
	}
}
