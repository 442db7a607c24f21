/*
 * Stand-in for the reader maker's SDK libraries BioPCSC, BioSCard, BioSAM and
 * BioApp2E006: the build compiles this file into each of them. mtbio only loads
 * and frees them and calls none of their functions, so it is empty.
 */
