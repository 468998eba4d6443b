// Stand-in for the phone's DoJa runtime (not the real platform): a token that grants access to a folder.
package com.nttdocomo.fs;

public class AccessToken {
}
