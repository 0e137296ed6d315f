package com.meldelio;

/**
 * Stand-in for the Meldelio SDK's module type, which InstanceRegistry instantiates.
 */
public class Module {
}
