// Stand-in for the profile installer's startup initializer (androidx.profileinstaller); a plain
// class with nothing of its own, the type CredentialDispatcher kind 11 names.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
