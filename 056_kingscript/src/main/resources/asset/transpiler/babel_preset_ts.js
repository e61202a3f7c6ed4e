// KingScript TypeScript preset: strips TypeScript syntax from any source (transform is given no file name).
Babel.registerPreset('kingscript-typescript', {
    presets: [[Babel.availablePresets['typescript'], {allExtensions: true}]]
});
