package lombok.libs.org.objectweb.asm.tree;

import java.util.ArrayList;
import java.util.List;

import lombok.libs.org.objectweb.asm.AnnotationVisitor;
import lombok.libs.org.objectweb.asm.Attribute;

/**
 * Represents a member node.
 */
public abstract class MemberNode {
  protected MemberNode() {}

  /**
   * Visits an annotation of the member.
   *
   * @param desc the class descriptor of the annotation class.
   * @param visible {@code true} if the annotation is visible at runtime.
   * @return {@link AnnotationVisitor} the visitor that must be used to visit
   *     the annotation values.
   */
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // The node is added to its list before its values are visited, so values filled in through the
    // returned visitor end up in the stored node.
    AnnotationNode an = new AnnotationNode(desc);
    if (visible) {
      // Lists are created lazily with room for one entry, so a null list means no annotation of
      // that kind was visited.
      if (visibleAnnotations == null) {
        visibleAnnotations = new ArrayList<AnnotationNode>(1);
      }
      visibleAnnotations.add(an);
    } else {
      if (invisibleAnnotations == null) {
        invisibleAnnotations = new ArrayList<AnnotationNode>(1);
      }
      invisibleAnnotations.add(an);
    }
    return an;
  }

  /**
   * Visits a non standard attribute of the member.
   *
   * @param attr an attribute.
   */
  public void visitAttribute(Attribute attr) {
    // Stays null until the first attribute arrives. Repeated attributes are all kept in visit
    // order.
    if (attrs == null) {
      attrs = new ArrayList<Attribute>(1);
    }
    attrs.add(attr);
  }

  /**
   * Visits the end of the member. This method, which is the last one to be
   * called, is used to inform the visitor that all the annotations and
   * attributes of the member have been visited.
   */
  public void visitEnd() {
    // does nothing by default
  }

  // -------------------------------------------------------------------------
  // Fields
  // -------------------------------------------------------------------------

  /**
   * The runtime invisible annotations of this member. This list is a list of
   * {@link AnnotationNode} objects. May be {@literal null}.
   *
   * @associates org.objectweb.asm.tree.AnnotationNode
   */
  public List invisibleAnnotations;

  /**
   * The runtime visible annotations of this member. This list is a list of
   * {@link AnnotationNode} objects. May be {@literal null}.
   *
   * @associates org.objectweb.asm.tree.AnnotationNode
   */
  public List visibleAnnotations;

  /**
   * The non standard attributes of this member. This list is a list of
   * {@link Attribute} objects. May be {@literal null}.
   *
   * @associates org.objectweb.asm.Attribute
   */
  public List attrs;
}
