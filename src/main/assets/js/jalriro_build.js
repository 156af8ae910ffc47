// The build's constants: the start needs none.
