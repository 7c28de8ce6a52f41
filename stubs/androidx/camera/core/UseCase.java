// Stand-in for CameraX (androidx.camera.core), which no registry here serves: a use case bound to a lifecycle.
package androidx.camera.core;

public abstract class UseCase {
}
